/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * compiled query.
 */
package net.elsaza.pipes;

public interface FullPipe {
}
