/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves:
 * something that reads event properties and tells which.
 */
package net.elsaza.pipes;

public interface PropertySink {
    PropertyVisitor visit(Scope parent, PropertyVisitor visitor);
}
