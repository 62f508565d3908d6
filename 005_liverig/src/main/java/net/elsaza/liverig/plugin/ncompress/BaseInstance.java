/*
 * Gives pipe instances no-op lifecycle methods and routes single and batch input into each other,
 * so a subclass overrides either flow or flowMany.
 */
package net.elsaza.liverig.plugin.ncompress;

import java.util.Collections;

import net.elsaza.pipes.PipeInstance;
import net.elsaza.pipes.time.SchedulerContext;

/**
 * This exit implements recursive methods so a smarter instance does not need to reimplement them always.
 */
public abstract class BaseInstance implements PipeInstance {
    @Override
    public void flowMany(Iterable it) {
        flowManyDefault(this, it);
    }

    @Override
    public void flow(Object o) {
        // Wraps the event so it goes through flowMany. If a subclass overrides neither flow nor
        // flowMany, the two call each other without end.
        flowMany(Collections.singleton(o));
    }

    @Override
    public void turnOn(SchedulerContext context) {}


    @Override
    public void destroy() {
        destroy(true);
    }

    @Override
    public void destroy(boolean flushTimers) {}

    @Override
    public void advanceTo(long timestamp) {}


    /**
     * Null input is ignored; each element goes to handle.flow in iteration order.
     */
    private static void flowManyDefault(PipeInstance handle, Iterable it) {
        if (it == null)
            return;

        for (Object o : it) {
            handle.flow(o);
        }
    }
}
