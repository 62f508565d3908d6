/*
 * Keeps collector assets and their "collector_summary" state up to date from a set of followed
 * queries over internal and raw events. On construction it marks every collector offline and
 * subscribes to CollectorService, so each notification re-runs the queries. Each run first undoes
 * the previous run's action, then starts all queries together unless the collectors feature is
 * disabled. Summary queries all go through one routine that ensures a collector exists for the
 * event's instance and applies a CollectorSummary update method. The source-time map is shared
 * between the raw event listener and the internal event listener.
 */
package net.elsaza.liverig.plugin.collectors;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.elsaza.live.Live;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.StateEntry;
import net.elsaza.liverig.util.SafeConsumer;
import net.elsaza.pipes.time.Clock;
import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class QueryRunnerToUpdateCollectorStatus {
    private final static Logger LOGGER = LoggerFactory.getLogger(QueryRunnerToUpdateCollectorStatus.class);
    @NotNull
    private final Live.Queries queries;
    @NotNull
    private final AssetTypeService collectorTypeService;

    @NotNull
    private final CollectorPartService collectorPartService;

    @NotNull
    private final CollectorOfflineEventListener collectorOfflineEventListener;

    @NotNull
    private final CollectorInternalEventListener collectorInternalEventListener;

    /**
     * Written by the raw event listener and read by the internal event listener; both receive this
     * same map instance.
     */
    private final ConcurrentHashMap<String, Map<String, CollectorSourceSummary>> cacheCollectorSourcesTime = new ConcurrentHashMap<>();

    /**
     * Instance name used for events that carry no instance but whose event field is "no_auth".
     */
    final static String UNKNOWN_COLLECTOR_INSTANCE = "unknown";
    final static String NO_AUTH = "no_auth";

    private final CollectorService collectorService;

    /**
     * Handle for the currently running set of queries; null until the first successful run.
     */
    private Live.Action action = null;

    QueryRunnerToUpdateCollectorStatus(@NotNull Live live, @NotNull AssetTypeService collectorTypeService, @NotNull CollectorService collectorService) throws Exception {
        this.queries = live.queries();
        this.collectorService = collectorService;
        this.collectorTypeService = collectorTypeService;
        // Fails construction if the type service has no CollectorPartService registered.
        this.collectorPartService = Objects.requireNonNull(collectorTypeService.getPartService(CollectorPartService.class));
        Clock clock = live.time().clock();
        collectorOfflineEventListener = new CollectorOfflineEventListener(collectorTypeService, collectorPartService);
        collectorInternalEventListener = new CollectorInternalEventListener(clock, collectorPartService, collectorTypeService, cacheCollectorSourcesTime);

        // A failure here is only logged, so the plugin still starts with the stale states.
        try {
            LOGGER.info("will update collectors states to offline");
            collectorOfflineEventListener.changeAllInstancesToOfflineWhenPluginStarted();
        } catch (Exception e) {
            LOGGER.error("Error updating collector states to offline", e);
        }

        // Does not start the queries itself; Main makes the first call to
        // runGlobalQueriesToUpdateCollector explicitly.
        collectorService.registerObserver(live, this::runGlobalQueriesToUpdateCollector);
    }

    /**
     * Synchronized so an observer callback and a direct call cannot interleave the undo of the old
     * queries with the start of new ones.
     */
    synchronized void runGlobalQueriesToUpdateCollector() {
        try {
            // Undoing first stops the old listeners; otherwise each re-run would add another set
            // of listeners applying every update again. An undo failure is logged and the new run
            // still starts.
            if (action != null) {
                action.undo();
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

        // skip the queries when the collectors feature is disabled
        if (collectorService.getCollectorsFeatureDisabled()){
            return;
        }
        try {
            // All queries start in one call, so the single returned action undoes them all. follow
            // keeps each one live, and preloadWindow(false) turns off window preloading.
            action = queries.run(
                    new Query(CollectorExpressions.internalQuery())
                            .description("Monitoring internal events to create collector state")
                            .preloadWindow(false)
                            .follow()
                            .listenWith(new QueryListener.Empty() {
                                @Override
                                public void onEvent(QueryEvent event, boolean history) {
                                    event.forEach(SafeConsumer.safeConsumer(collectorInternalEventListener::processInternalEvent));
                                }
                            }),
                    new Query(CollectorExpressions.collectorRawQuery())
                            .description("Monitoring raw events create cache of collectors sources online")
                            .preloadWindow(false)
                            .follow()
                            .listenWith(new QueryListener.Empty() {
                                @Override
                                public void onEvent(QueryEvent event, boolean history) {
                                    event.forEach(eventMap -> CollectorRawEventListener.processRawCollectorEvent(eventMap, cacheCollectorSourcesTime));
                                }
                            }),
                    new Query(CollectorExpressions.statusOfflineQuery())
                            .description("Monitoring internal events to change collector state to offline")
                            .preloadWindow(false)
                            .follow()
                            .listenWith(new QueryListener.Empty() {
                                @Override
                                public void onEvent(QueryEvent event, boolean history) {
                                    event.forEach(SafeConsumer.safeConsumer(collectorOfflineEventListener::processStatusOfflineEvent));
                                }
                            }),
                    new Query(CollectorExpressions.serverReportQuery())
                            .description("Monitoring internal events to get collector error ")
                            .span("last hour")
                            .preloadWindow(false)
                            .follow()
                            .listenWith(new QueryListener.Empty() {
                                @Override
                                public void onEvent(QueryEvent event, boolean history) {
                                    // Each summary query differs only in the CollectorSummary
                                    // method passed, which chooses which part of the summary the
                                    // event updates.
                                    event.forEach(eventMap -> updateCollectorSummaryStateByEvent(eventMap, CollectorSummary::updateCollectorSummaryServerEventErrors));
                                }
                            }),
                    new Query(CollectorExpressions.serverReportConnectedQuery())
                            .description("Monitoring internal events to get collector ip by connected event ")
                            .span("last hour")
                            .preloadWindow(false)
                            .follow()
                            .listenWith(new QueryListener.Empty() {
                                @Override
                                public void onEvent(QueryEvent event, boolean history) {
                                    event.forEach(eventMap -> updateCollectorSummaryStateByEvent(eventMap, CollectorSummary::updateCollectorSummaryRemoteAddress));
                                }
                            }),
                    new Query(CollectorExpressions.latencyCollectorQuery())
                            .description("Monitoring internal events to get latency")
                            .preloadWindow(false)
                            .follow()
                            .listenWith(new QueryListener.Empty() {
                                @Override
                                public void onEvent(QueryEvent event, boolean history) {
                                    event.forEach(eventMap -> updateCollectorSummaryStateByEvent(eventMap, CollectorSummary::updateCollectorSummaryLatency));
                                }
                            }),
                    new Query(CollectorExpressions.sentBytesRateCollectorQuery())
                            .description("Monitoring internal events to get upload bytes rates")
                            .preloadWindow(false)
                            .follow()
                            .listenWith(new QueryListener.Empty() {
                                @Override
                                public void onEvent(QueryEvent event, boolean history) {
                                    event.forEach(eventMap -> updateCollectorSummaryStateByEvent(eventMap, CollectorSummary::updateCollectorSummaryUploadBytes));
                                }
                            }),
                    new Query(CollectorExpressions.sentBytesRateSourceQuery())
                            .description("Monitoring internal events to get upload bytes rates by source using perSourceCounters")
                            .preloadWindow(false)
                            .follow()
                            .listenWith(new QueryListener.Empty() {
                                @Override
                                public void onEvent(QueryEvent event, boolean history) {
                                    event.forEach(eventMap -> updateCollectorSummaryStateByEvent(eventMap, CollectorSummary::updateCollectorSourcesSummaryUploadBytes));
                                }
                            }),
                    new Query(CollectorExpressions.averageChannelsBySource())
                            .description("Monitoring raw events to get average transmitted channels by source every 5 minutes")
                            .preloadWindow(false)
                            .follow()
                            .listenWith(new QueryListener.Empty() {
                                @Override
                                public void onEvent(QueryEvent event, boolean history) {
                                    event.forEach(eventMap -> updateCollectorSummaryStateByEvent(eventMap, CollectorSummary::updateCollectorSummaryAverageChannelsTransmitting));
                                }
                            })
            );
        } catch (Exception e) {
            LOGGER.error("Error starting query to update collector states ", e);
        }
    }

    /**
     * Lets unbound method references such as CollectorSummary::updateCollectorSummaryLatency fit,
     * with the summary as the receiver and the event map as the argument.
     */
    @FunctionalInterface
    interface Consumer {
        void consume(@NotNull CollectorSummary collectorSummary, @NotNull Map<String, Object> eventMap);
    }

    /**
     * Events without a resolvable instance are dropped. Otherwise a collector asset is created for
     * the instance if needed, and every collector whose instance matches case-insensitively gets
     * its "collector_summary" state updated through the given consumer.
     */
    private void updateCollectorSummaryStateByEvent(@NotNull Map<String, Object> eventMap, @NotNull Consumer consumer) {
        String instance = getInstanceOrUnknown(eventMap);
        if (instance == null) {
            return;
        }

        collectorPartService.createCollectorIfNotExists(instance);

        collectorTypeService.list().stream()
                .map(collector -> (Collector) collector)
                .filter(collector -> instance.equalsIgnoreCase(collector.getInstance()))
                .forEach(SafeConsumer.safeConsumer(collector -> {

                    // Reads the summary map out of the old state entry. The first event for an
                    // instance seeds a new CollectorSummary from that event before the consumer
                    // applies it. The same map is returned as the new state value.
                    Function<StateEntry, Object> getUpdatedCollectorsValue = oldEntry -> {
                        Map<String, CollectorSummary> collectors = CollectorSummaryUtil.getCollectorMapFromAssetState(oldEntry);
                        consumer.consume(collectors.computeIfAbsent(instance, k -> new CollectorSummary(eventMap, instance)), eventMap);
                        return collectors;
                    };

                    CollectorSummaryUtil.setCollectorState(collector.getId(), "collector_summary", getUpdatedCollectorsValue, collectorTypeService, collectorPartService);
                }));
    }

    @Nullable
    private static String getInstanceOrUnknown(@NotNull Map<String, Object> eventMap) {
        // For example, an event {event: "NO_AUTH"} with no instance resolves to "unknown". An
        // event {event: "connected"} with no instance returns null and is ignored by the caller.
        String instance = Type.STRING.cast(eventMap.get("instance"));
        if (instance == null && NO_AUTH.equalsIgnoreCase(Type.STRING.cast(eventMap.get("event")))) {
            return UNKNOWN_COLLECTOR_INSTANCE;
        } else {
            return instance;
        }
    }
}
