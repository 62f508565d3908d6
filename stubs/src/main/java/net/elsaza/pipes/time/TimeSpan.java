/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * span of time relative to now.
 */
package net.elsaza.pipes.time;

public interface TimeSpan {
    long start(long now);

    long end(long now);
}
