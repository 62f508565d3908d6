/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a query over one kind
 * of entity with a Hibernate criterion. The in-memory store understands conjunctions of
 * Restrictions.eq and Restrictions.like on entity properties.
 */
package net.elsaza.live;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.SimpleExpression;

public class InnerSpecification<T> {
    private final Class<T> entityClass;
    private Predicate<T> predicate = entity -> true;

    public InnerSpecification(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    public InnerSpecification<T> where(Criterion criterion) {
        predicate = predicate.and(toPredicate(criterion));
        return this;
    }

    Class<T> entityClass() {
        return entityClass;
    }

    Predicate<T> predicate() {
        return predicate;
    }

    private Predicate<T> toPredicate(Criterion criterion) {
        if (criterion instanceof Conjunction) {
            List<Predicate<T>> parts = new ArrayList<>();
            for (Criterion part : ((Conjunction) criterion).conditions())
                parts.add(toPredicate(part));
            return entity -> parts.stream().allMatch(p -> p.test(entity));
        }
        if (criterion instanceof SimpleExpression) {
            SimpleExpression expression = (SimpleExpression) criterion;
            String property = expression.getPropertyName();
            Object value = expression.getValue();
            String op = expression.getOp().trim();
            if (op.equals("="))
                return entity -> CriteriaSpecificationBase.sameValue(
                        CriteriaSpecificationBase.property(entity, property), value);
            if (op.equals("like")) {
                Pattern pattern = likePattern(String.valueOf(value));
                return entity -> {
                    Object actual = CriteriaSpecificationBase.property(entity, property);
                    return actual != null && pattern.matcher(actual.toString()).matches();
                };
            }
        }
        throw new UnsupportedOperationException("Criterion not supported by the stand-in: " + criterion);
    }

    /**
     * SQL LIKE: % is any text, _ any one character.
     */
    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%')
                regex.append(".*");
            else if (c == '_')
                regex.append('.');
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
