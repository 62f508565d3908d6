/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * period of time, added to or taken from a timestamp in milliseconds.
 */
package net.elsaza.pipes.time;

public interface Period {
    long add(long timestamp);

    long sub(long timestamp);
}
