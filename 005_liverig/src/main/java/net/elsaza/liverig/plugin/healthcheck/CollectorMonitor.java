package net.elsaza.liverig.plugin.healthcheck;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.elsaza.live.EventLobby;
import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.liverig.util.SafeConsumer;
import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the realtime internal events the collectors send and checks each against the
 * health-check limits. A check is reported as an event when a collector passes its limit
 * ("exceeded") and again when it comes back within it ("normal"), not on every internal event.
 */
abstract class CollectorMonitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(CollectorMonitor.class);
    static final String EVENT_TYPE = "liverig_healthcheck_event";
    private static final String INTERNAL_QUERY = "internal liverig__metadata->realtime:true ";

    @Nullable
    private volatile HealthcheckConfig config;
    /**
     * Keyed by instance and check; present only while that check is past its limit.
     */
    private final Map<String, Boolean> exceeded = new ConcurrentHashMap<>();

    public void start(@NotNull Live live, @NotNull HealthcheckConfig config) throws Exception {
        this.config = config;
        EventLobby lobby = live.engine().getEventLobby();
        live.queries().run(new Query(INTERNAL_QUERY)
                .description(description())
                .preloadWindow(false)
                .follow()
                .listenWith(new QueryListener.Empty() {
                    @Override
                    public void onEvent(QueryEvent event, boolean history) {
                        event.forEach(SafeConsumer.safeConsumer(eventMap -> check(lobby, eventMap)));
                    }
                }));
    }

    void setConfig(@NotNull HealthcheckConfig config) {
        this.config = config;
    }

    @NotNull
    protected abstract String description();

    /**
     * Checks one internal event of the given instance, calling report for each check it makes.
     */
    protected abstract void check(@NotNull HealthcheckConfig config, @NotNull Map<String, Object> event, @NotNull Reporter reporter);

    private void check(@NotNull EventLobby lobby, @NotNull Map<String, Object> event) {
        HealthcheckConfig config = this.config;
        Map<?, ?> metadata = metadata(event);
        if (config == null || metadata == null || !Boolean.TRUE.equals(Type.BOOLEAN.cast(metadata.get("realtime")))) return;
        String instance = Type.STRING.cast(metadata.get("instance"));
        if (instance == null) return;
        check(config, event, (check, value, limit, passed) -> {
            String key = instance + "/" + check;
            // A check turned off, or a value the event lacks, forgets the state without a report.
            if (limit == null || value == null) {
                exceeded.remove(key);
                return;
            }
            boolean wasExceeded = exceeded.containsKey(key);
            if (passed == wasExceeded) return;
            if (passed) exceeded.put(key, true);
            else exceeded.remove(key);
            Map<String, Object> report = new HashMap<>();
            report.put("timestamp", event.get("timestamp"));
            report.put("instance", instance);
            report.put("check", check);
            report.put("value", value);
            report.put("limit", limit);
            report.put("status", passed ? "exceeded" : "normal");
            LOGGER.info("Collector {} {} check {}: {} (limit {})", instance, check, report.get("status"), value, limit);
            lobby.enter(EVENT_TYPE, Type.STRING.cast(event.get("__src")), report);
        });
    }

    /**
     * The metadata comes as a map, or as JSON text when the event was read back from storage.
     */
    @Nullable
    private static Map<?, ?> metadata(@NotNull Map<String, Object> event) {
        Object value = event.get("liverig__metadata");
        if (value instanceof Map) return (Map<?, ?>) value;
        String text = Type.STRING.cast(value);
        if (text == null || text.isEmpty()) return null;
        try {
            return LiveJson.fromJson(text, Map.class);
        } catch (Exception e) {
            return null;
        }
    }

    @FunctionalInterface
    interface Reporter {
        /**
         * @param passed whether value is past limit; ignored when either is null
         */
        void report(@NotNull String check, @Nullable Double value, @Nullable Double limit, boolean passed);
    }
}
