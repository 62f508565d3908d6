/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: the
 * "by" clause of a pipe.
 */
package net.elsaza.pipes;

public interface GroupBy {
    GroupBy ensureNoExpiry();

    int size();

    boolean isEmpty();

    PropertyVisitor visit(Scope parent, PropertyVisitor visitor);

    <T> State<T> newState(java.util.function.Function<Object, T> factory);

    interface State<T> {
        T get(Object key, Object event);
    }
}
