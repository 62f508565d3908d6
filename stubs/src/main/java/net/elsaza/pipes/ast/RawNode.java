/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * node that stands for a value given from outside.
 */
package net.elsaza.pipes.ast;

public class RawNode implements AstNode {
    private final Object source;
    private final Object value;

    public RawNode(Object source, Object value) {
        this.source = source;
        this.value = value;
    }
}
