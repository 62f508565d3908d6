/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * running pipe.
 */
package net.elsaza.pipes;

import net.elsaza.pipes.time.SchedulerContext;

public interface PipeInstance {
    void flow(Object event);

    void flowMany(Iterable events);

    void turnOn(SchedulerContext context);

    void destroy();

    void destroy(boolean flushTimers);

    void advanceTo(long timestamp);
}
