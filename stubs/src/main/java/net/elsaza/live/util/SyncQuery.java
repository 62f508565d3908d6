/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: runs queries without
 * follow and waits until each has ended, or until its listener counts down its latch.
 */
package net.elsaza.live.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import net.elsaza.live.ControlEvent;
import net.elsaza.live.DestroyInfo;
import net.elsaza.live.Live;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.live.StopInfo;

public class SyncQuery {
    public static void runSyncQueries(Live.Engine engine, Query... queries) throws Exception {
        run(engine::runQueries, queries);
    }

    public static void runSyncQueries(Live.Queries queries, Query... query) throws Exception {
        run(queries::run, query);
    }

    private static void run(Function<Query[], Live.Action> runner, Query[] queries) throws Exception {
        List<CountDownLatch> latches = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (Query query : queries) {
            CountDownLatch latch = new CountDownLatch(1);
            latches.add(latch);
            QueryListener listener = query.listener();
            if (listener instanceof Listener)
                ((Listener) listener).latch = latch;
            query.follow(false).listenWith(new QueryListener() {
                @Override
                public void onEvent(QueryEvent event, boolean history) throws Exception {
                    if (listener != null)
                        listener.onEvent(event, history);
                }

                @Override
                public void onControl(ControlEvent event) throws Exception {
                    if (listener != null)
                        listener.onControl(event);
                    if (event instanceof StopInfo && ((StopInfo) event).reason().error())
                        errors.add(((StopInfo) event).reason().message());
                    if (event instanceof DestroyInfo)
                        latch.countDown();
                }
            });
        }
        try (Live.Action action = runner.apply(queries)) {
            for (CountDownLatch latch : latches)
                latch.await();
        }
        if (!errors.isEmpty())
            throw new Exception("Query failed: " + String.join("; ", errors));
    }

    /**
     * A listener of a synchronous query, given the latch that ends the wait for it.
     */
    public abstract static class Listener implements QueryListener {
        private volatile CountDownLatch latch;

        @Override
        public void onEvent(QueryEvent event, boolean history) throws Exception {
            onEvent(event, history, latch);
        }

        public void onEvent(QueryEvent event, boolean history, CountDownLatch latch) throws Exception {
        }

        @Override
        public void onControl(ControlEvent event) throws Exception {
        }
    }
}
