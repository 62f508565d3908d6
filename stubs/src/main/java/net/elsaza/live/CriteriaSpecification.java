/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a query over one kind
 * of entity.
 */
package net.elsaza.live;

import java.util.Collection;
import java.util.List;

public interface CriteriaSpecification<T> {
    CriteriaSpecification<T> byIdsNotIn(Collection<Integer> ids);

    Class<T> entityClass();

    /**
     * The entities of the store that this query selects, in its order and page.
     */
    List<T> select(Collection<T> all);
}
