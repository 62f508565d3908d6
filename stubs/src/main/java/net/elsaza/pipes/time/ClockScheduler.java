/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves:
 * runs tasks on period boundaries.
 */
package net.elsaza.pipes.time;

public interface ClockScheduler {
    SchedulerContext newContext();
}
