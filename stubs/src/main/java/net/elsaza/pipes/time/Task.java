/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves:
 * work a scheduler runs for each period [begin, end).
 */
package net.elsaza.pipes.time;

public interface Task {
    void run(long begin, long end) throws Exception;
}
