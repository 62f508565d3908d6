/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the event lobby, the
 * event store (all events in memory, by type) and the running queries.
 *
 * A query's filter part (before the first "=>") is matched: its event type, field:value terms and number ranges
 * (net.elsaza.pipes.generated.PipesParser.Filter), with the options .timestamp (the field the span
 * applies to) and .limit (N first, -N last); the pipes after "=>" are not evaluated, so listeners
 * get the stored events as they are. A query first gets the stored events in its span (none
 * without a span), at most N with "#partial='N'" in the span, then EndHistoryInfo. A following
 * query then gets each new matching event; any other query ends with StopInfo and DestroyInfo.
 * Undoing a query sends DestroyInfo. Each query's listener is called from one thread at a time, in
 * order.
 */
package net.elsaza.live.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.util.concurrent.MoreExecutors;
import net.elsaza.live.ControlEvent;
import net.elsaza.live.DestroyInfo;
import net.elsaza.live.EndHistoryInfo;
import net.elsaza.live.Event;
import net.elsaza.live.EventIterator;
import net.elsaza.live.EventLobby;
import net.elsaza.live.MainStorageProvider;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.live.StopInfo;
import net.elsaza.live.StorageQuery;
import net.elsaza.live.StorageQueryOptions;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.filters.TermFilter;
import net.elsaza.pipes.generated.PipesParser;
import net.elsaza.pipes.time.Clock;
import net.elsaza.pipes.time.TimeSpan;
import net.elsaza.pipes.time.TimeSpanParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HostEvents implements EventLobby, MainStorageProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostEvents.class);
    private static final int BATCH = 1000;
    private static final Pattern PARTIAL = Pattern.compile("#\\s*partial\\s*=\\s*'?(\\d+)'?");

    private final Map<String, List<Event>> stored = new HashMap<>();
    private final List<Running> following = new CopyOnWriteArrayList<>();
    private final ExecutorService delivery;
    private final Clock clock;

    HostEvents(ExecutorService delivery, Clock clock) {
        this.delivery = delivery;
        this.clock = clock;
    }

    /**
     * Stores the event with its type (__type), source (__src) and a timestamp (now if absent),
     * and hands it to the following queries it matches.
     */
    @Override
    public void enter(String eventType, String source, Map<String, Object> fields) {
        Event event = new Event(fields);
        event.putIfAbsent("timestamp", clock.now());
        event.put("__type", eventType);
        event.put("__src", source);
        synchronized (stored) {
            stored.computeIfAbsent(Event.normalize(eventType), type -> new ArrayList<>()).add(event);
            for (Running query : following) {
                if (query.filter.test(eventType, event))
                    query.deliver(event);
            }
        }
    }

    /**
     * Starts the query; the returned Runnable undoes it.
     */
    Runnable run(Query query) {
        Running running = new Running(query);
        running.start();
        return running::destroy;
    }

    @Override
    public EventIterator query(StorageQuery query, long from, long to, StorageQueryOptions options) {
        List<Event> found = select(query, from, to);
        return new EventIterator() {
            private int index = -1;

            @Override
            public int count() {
                return found.size();
            }

            @Override
            public boolean moveNext() {
                return ++index < found.size();
            }

            @Override
            public Event current() {
                return found.get(index);
            }

            @Override
            public void delete() {
                remove(Collections.singletonList(found.get(index)));
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public void delete(StorageQuery query, long from, long to) {
        remove(select(query, from, to));
    }

    private List<Event> select(StorageQuery query, long from, long to) {
        TermFilter where = query.where() != null ? query.where() : TermFilter.ANY;
        List<Event> found;
        synchronized (stored) {
            found = inSpan(stored.getOrDefault(Event.normalize(query.eventType()), Collections.emptyList()),
                    where, query.timestamp(), from, to);
        }
        if (query.limit() != null && found.size() > query.limit())
            found = found.subList(0, query.limit());
        return found;
    }

    private void remove(List<Event> events) {
        synchronized (stored) {
            for (List<Event> list : stored.values())
                list.removeIf(e -> events.stream().anyMatch(d -> d == e));
        }
    }

    /**
     * The events that pass the filter and whose field lies in [from, to], in its order.
     */
    private static List<Event> inSpan(List<Event> events, TermFilter filter, String field, long from, long to) {
        List<Event> found = new ArrayList<>();
        for (Event event : events) {
            Object value = event.get(field);
            if (!(value instanceof Number))
                continue;
            double ts = ((Number) value).doubleValue();
            if (ts >= from && ts <= to && filter.test((String) event.get("__type"), event))
                found.add(event);
        }
        found.sort(Comparator.comparingDouble(e -> ((Number) e.get(field)).doubleValue()));
        return found;
    }

    private class Running {
        private final Query query;
        private final QueryListener listener;
        private final Executor serial = MoreExecutors.newSequentialExecutor(delivery);
        private final AtomicBoolean destroyed = new AtomicBoolean();
        private TermFilter filter;

        Running(Query query) {
            this.query = query;
            this.listener = query.listener() != null ? query.listener() : new QueryListener.Empty();
        }

        /**
         * Takes the history and registers a following query under the store's lock, and queues
         * the history before any new event, so that no event is missed or seen twice.
         */
        void start() {
            synchronized (stored) {
                List<Event> history;
                try {
                    PipesParser.Filter parser = new PipesParser.Filter(query.expression().split("=>", 2)[0]);
                    filter = parser.start();
                    history = history(parser.options());
                } catch (PipeException | RuntimeException e) {
                    LOGGER.warn("Query {} failed", query, e);
                    fail(e);
                    return;
                }
                if (query.isFollow())
                    following.add(this);
                serial.execute(() -> {
                    for (int i = 0; i < history.size(); i += BATCH) {
                        List<Map<String, Object>> rows = new ArrayList<>();
                        for (Event event : history.subList(i, Math.min(history.size(), i + BATCH)))
                            rows.add(new HashMap<>(event));
                        if (!call(new QueryEvent(rows), true))
                            return;
                    }
                    if (!control(new EndHistoryInfo()))
                        return;
                    if (!query.isFollow()) {
                        control(new StopInfo(false, null));
                        destroy();
                    }
                });
            }
        }

        /**
         * The stored events in the span (none without a span), ordered and cut by .limit and
         * #partial.
         */
        private List<Event> history(Map<String, String> options) throws PipeException {
            String span = query.span();
            if (span == null)
                return new ArrayList<>();
            TimeSpan timeSpan = new TimeSpanParser().parse(span);
            long now = clock.now();
            String field = options.getOrDefault("timestamp", "timestamp");
            List<Event> history = new ArrayList<>();
            for (List<Event> events : stored.values())
                history.addAll(inSpan(events, filter, field, timeSpan.start(now), timeSpan.end(now)));
            history.sort(Comparator.comparingDouble(e -> ((Number) e.get(field)).doubleValue()));
            int limit = options.containsKey("limit") ? Integer.parseInt(options.get("limit")) : 0;
            if (limit < 0)
                Collections.reverse(history);
            Matcher partial = PARTIAL.matcher(span);
            int max = partial.find() ? Integer.parseInt(partial.group(1)) : Integer.MAX_VALUE;
            if (limit != 0)
                max = Math.min(max, Math.abs(limit));
            return history.size() > max ? new ArrayList<>(history.subList(0, max)) : history;
        }

        void deliver(Event event) {
            Map<String, Object> row = new HashMap<>(event);
            serial.execute(() -> {
                if (!destroyed.get())
                    call(new QueryEvent(row), false);
            });
        }

        private boolean call(QueryEvent event, boolean history) {
            try {
                listener.onEvent(event, history);
                return true;
            } catch (Exception e) {
                LOGGER.warn("Listener of query {} failed", query, e);
                fail(e);
                return false;
            }
        }

        private boolean control(ControlEvent event) {
            try {
                listener.onControl(event);
                return true;
            } catch (Exception e) {
                LOGGER.warn("Listener of query {} failed on {}", query, event, e);
                fail(e);
                return false;
            }
        }

        /**
         * Ends the query with StopInfo (error) and DestroyInfo.
         */
        private void fail(Exception e) {
            following.remove(this);
            serial.execute(() -> {
                if (destroyed.get())
                    return;
                try {
                    listener.onControl(new StopInfo(true, String.valueOf(e.getMessage())));
                } catch (Exception again) {
                    LOGGER.warn("Listener of query {} failed on stop", query, again);
                }
                destroy();
            });
        }

        void destroy() {
            if (destroyed.compareAndSet(false, true)) {
                following.remove(this);
                serial.execute(() -> {
                    try {
                        listener.onControl(new DestroyInfo());
                    } catch (Exception e) {
                        LOGGER.warn("Listener of query {} failed on destroy", query, e);
                    }
                });
            }
        }
    }
}
