/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * scope of names.
 */
package net.elsaza.pipes;

public interface Scope {
}
