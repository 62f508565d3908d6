/*
 * Wraps a query listener so that each event and control call first takes a permit from a shared
 * semaphore, limiting how many calls run at once. The permit is released in finally, even if the
 * listener throws.
 */
package net.elsaza.liverig.plugin.util;

import java.util.concurrent.Semaphore;

import net.elsaza.live.ControlEvent;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;

public class SemaphoreQueryListener implements QueryListener {
    private final Semaphore semaphore;
    private final QueryListener queryListener;

    public SemaphoreQueryListener(Semaphore semaphore, QueryListener queryListener) {
        this.semaphore = semaphore;
        this.queryListener = queryListener;
    }

    @Override
    public void onEvent(QueryEvent event, boolean filtered) throws Exception {
        // Blocks until a permit is free; an interrupt here throws before the listener runs, with
        // no permit held.
        semaphore.acquire();
        try {
            queryListener.onEvent(event, filtered);
        } finally {
            semaphore.release();
        }
    }

    @Override
    public void onControl(ControlEvent controlEvent) throws Exception {
        semaphore.acquire();
        try {
            queryListener.onControl(controlEvent);
        } finally {
            semaphore.release();
        }
    }
}
