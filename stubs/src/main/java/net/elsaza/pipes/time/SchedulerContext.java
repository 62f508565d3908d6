/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves:
 * tasks scheduled together.
 */
package net.elsaza.pipes.time;

public interface SchedulerContext {
    void schedule(Period period, Task task);

    void start();
}
