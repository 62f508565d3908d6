/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: rules.
 */
package net.elsaza.live.queries;

import java.util.Collection;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.model.Rule;

public class AllRules extends CriteriaSpecificationBase<Rule> {
    public AllRules() {
        super(Rule.class);
    }

    public AllRules byIds(Collection<Integer> ids) {
        where(entity -> ids.contains(entity.getId()));
        return this;
    }
}
