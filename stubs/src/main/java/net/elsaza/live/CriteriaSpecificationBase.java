/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a query over one kind
 * of entity, evaluated in memory: filters on entity properties (read through their getters), an
 * order and a page.
 */
package net.elsaza.live;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CriteriaSpecificationBase<T> implements CriteriaSpecification<T> {
    private final Class<T> entityClass;
    private final List<Predicate<T>> filters = new ArrayList<>();
    private String orderByDescending;
    private Integer page;
    private Integer pageSize;

    protected CriteriaSpecificationBase(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    public CriteriaSpecificationBase(InnerSpecification<T> inner) {
        this(inner.entityClass());
        filters.add(inner.predicate());
    }

    protected CriteriaSpecificationBase<T> where(Predicate<T> filter) {
        filters.add(filter);
        return this;
    }

    @Override
    public CriteriaSpecification<T> byIdsNotIn(Collection<Integer> ids) {
        return where(entity -> !ids.contains(property(entity, "id")));
    }

    public CriteriaSpecificationBase<T> orderByDescending(String property) {
        this.orderByDescending = property;
        return this;
    }

    public CriteriaSpecificationBase<T> pageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public CriteriaSpecificationBase<T> page(int page) {
        this.page = page;
        return this;
    }

    @Override
    public Class<T> entityClass() {
        return entityClass;
    }

    @Override
    public List<T> select(Collection<T> all) {
        Stream<T> selected = all.stream().filter(entity -> filters.stream().allMatch(f -> f.test(entity)));
        if (orderByDescending != null) {
            Comparator<T> order = Comparator.comparing(
                    entity -> (Comparable<Object>) property(entity, orderByDescending),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            selected = selected.sorted(order.reversed());
        }
        if (pageSize != null)
            selected = selected.skip((long) (page != null ? page : 0) * pageSize).limit(pageSize);
        return selected.collect(Collectors.toList());
    }

    /**
     * The value of the entity's getter for the property ("id" -> getId() or isId()).
     */
    static Object property(Object entity, String name) {
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : entity.getClass().getMethods()) {
            if (method.getParameterCount() == 0
                    && (method.getName().equals("get" + suffix) || method.getName().equals("is" + suffix))) {
                try {
                    return method.invoke(entity);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException("Cannot read " + name + " of " + entity, e);
                }
            }
        }
        throw new IllegalArgumentException("No property " + name + " in " + entity.getClass().getName());
    }

    static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return Objects.equals(a, b);
    }
}
