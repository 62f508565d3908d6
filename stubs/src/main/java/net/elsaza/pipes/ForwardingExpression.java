/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: an
 * expression that hands its work to another.
 */
package net.elsaza.pipes;

public abstract class ForwardingExpression<T> implements Expression<T> {
    private static final long serialVersionUID = 1L;

    public abstract Expression<T> delegate();
}
