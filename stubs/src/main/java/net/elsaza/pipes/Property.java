/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * property of an event, by name.
 */
package net.elsaza.pipes;

public interface Property<T> {
    String name();
}
