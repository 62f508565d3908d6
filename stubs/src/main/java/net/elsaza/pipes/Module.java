/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * set of functions.
 */
package net.elsaza.pipes;

public interface Module {
    Iterable<Function> functions();
}
