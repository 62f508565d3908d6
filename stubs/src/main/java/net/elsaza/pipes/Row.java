/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * row of values by position.
 */
package net.elsaza.pipes;

public interface Row {
    Object get(int index);
}
