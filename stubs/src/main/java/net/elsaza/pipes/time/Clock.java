/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: the
 * clock.
 */
package net.elsaza.pipes.time;

public interface Clock {
    long now();
}
