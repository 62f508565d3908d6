/*
 * For each asset whose normalizer is enabled and has an event type, runs a following query on that
 * event type and writes the results into asset state through a listener. QueryStrategy supplies
 * the query text, the description and whether the query may run; StateStrategy supplies the state
 * key, the aggregation and the update rule; OutputStrategy picks the target asset and the asset
 * type service. Per-asset query state lives in queryStates, guarded by the synchronized runQuery
 * and onSetConfig. A change to the drilling calc parameters restarts every tracked query.
 */
package net.elsaza.liverig.plugin.wells.depth;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.function.Function;

import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.Live;
import net.elsaza.live.Query;
import net.elsaza.live.QueryListener;
import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetLoadedObserver;
import net.elsaza.liverig.plugin.assets.AssetNormalizerObserver;
import net.elsaza.liverig.plugin.assets.AssetNormalizerService;
import net.elsaza.liverig.plugin.assets.AssetStateQueryListener;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.StateEntry;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;
import net.elsaza.liverig.plugin.util.SemaphoreQueryListener;
import net.elsaza.liverig.plugin.wells.drilling.DrillingCalcParametersService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseDepthObserver implements AssetLoadedObserver, AssetNormalizerObserver {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseDepthObserver.class);
    /**
     * Maps asset id to its running query and event type. An entry with a null runningQuery records
     * an event type whose query was disabled, so a later config change can still start it.
     */
    private final Map<String, QueryState> queryStates = new HashMap<>();
    @NotNull
    protected final AssetTypeService assetTypeService;
    @NotNull
    protected final Function<String, ExtensionQualifier> qualifier;
    @NotNull
    private final Live.Queries engine;
    @NotNull
    protected final DrillingCalcParametersService drillingCalcParametersService;
    @NotNull
    private final Semaphore semaphore;
    private final QueryStrategy queryStrategy;
    private final StateStrategy stateStrategy;
    private final OutputStrategy outputStrategy;

    public BaseDepthObserver(
            @NotNull Live live,
            @NotNull AssetTypeService assetTypeService,
            @NotNull Function<String, ExtensionQualifier> qualifier,
            @NotNull DrillingCalcParametersService drillingCalcParametersService,
            @NotNull Semaphore semaphore,
            @NotNull QueryStrategy queryStrategy,
            @NotNull StateStrategy stateStrategy,
            @NotNull OutputStrategy outputStrategy)
            throws Exception {
        this.engine = live.queries();
        this.assetTypeService = assetTypeService;
        this.qualifier = qualifier;
        this.drillingCalcParametersService = drillingCalcParametersService;
        this.semaphore = semaphore;
        this.queryStrategy = queryStrategy;
        this.stateStrategy = stateStrategy;
        this.outputStrategy = outputStrategy;
        // Registers onSetConfig so that a change to the parameters reruns the queries.
        drillingCalcParametersService.registerObserver(live, this::onSetConfig);
    }

    /**
     * Iterates over a copy because runQuery removes and re-adds entries in queryStates. Passing
     * force restarts queries whose event type is unchanged, so new settings take effect.
     */
    private synchronized void onSetConfig() {
        // rerun queries
        for (Map.Entry<String, QueryState> entry : new HashMap<>(queryStates).entrySet())
            runQuery(entry.getKey(), entry.getValue().eventType, true);
    }

    @Override
    public void assetLoaded(@NotNull Asset asset) {
        String id = asset.getId();
        runQuery(id, AssetNormalizerService.Helper.getNormalizer(assetTypeService, id));
    }

    @Override
    public void normalizerSet(@NotNull String id, @Nullable NormalizerConfig config) {
        runQuery(id, config);
    }

    /**
     * A disabled normalizer or a missing config becomes a null event type, which stops any
     * existing query for the asset without starting a new one.
     */
    private void runQuery(@NotNull String id, @Nullable NormalizerConfig config) {
        if (config != null)
            runQuery(id, config.enabled() ? config.event_type() : null, false);
        else
            runQuery(id, null, false);
    }

    /**
     * If the asset has the same event type and force is false, nothing changes; otherwise the old
     * query is undone and its entry dropped. An empty event type stops there, a disabled observer
     * records a placeholder, and otherwise a new query starts. For example, asset A following
     * "rig1" whose normalizer switches to "rig2" gets its rig1 query undone and a rig2 query
     * started.
     */
    private synchronized void runQuery(
            @NotNull String id,
            @Nullable String eventType,
            boolean force) {
        QueryState queryState = queryStates.get(id);
        if (queryState != null) {
            if (force || !Objects.equals(queryState.eventType, eventType)) {
                try {
                    // The entry is removed before undo, so a failing undo still leaves no stale
                    // state for the asset.
                    queryStates.remove(id);
                    if (queryState.runningQuery != null)
                        queryState.runningQuery.undo();
                } catch (Exception e) {
                    LOGGER.error("Error stopping query for " + eventType, e);
                }
            } else {
                return;
            }
        }

        if (Strings.isNullOrEmpty(eventType))
            return;

        // Keeps the event type with no running query, so onSetConfig can start the query once it
        // is enabled.
        if (!isEnabled()) {
            queryStates.put(id, new QueryState(null, eventType));
            return;
        }

        try {
            Query query = new Query(query(eventType))
                    .description(getDescription(id))
                    .preloadWindow()
                    .follow()
                    .listenWith(new SemaphoreQueryListener(semaphore, listener(id)));

            // The listener must not be forced synchronous for this follow query.
            assert !query.getForceSyncListener();
            Live.Action runningQuery = engine.run(query);
            queryStates.put(id, new QueryState(runningQuery, eventType));
        } catch (Exception e) {
            LOGGER.error("Error starting query for " + eventType, e);
        }
    }

    /**
     * Combines both parts with a space, for example "<state description> bit depth observer".
     */
    private String getDescription(String id) {
        return stateStrategy.getDescription(id) + ' ' +
                queryStrategy.getDescription();
    }

    @NotNull
    private QueryListener listener(@NotNull String id) {
        // The source is the full qualifier of the asset's extension qualifier; the log and extra
        // flags are both false.
        return new BaseDepthQueryListener(id, getKey(), qualifier.apply(id).fullQualifier(), false, false);
    }

    private String query(String eventType) {
        // The aggregation is appended directly after the strategy's query text, with no separator
        // added.
        return queryStrategy.query(eventType) +
                stateStrategy.getQueryAggregation();
    }

    private String getKey() {
        return stateStrategy.getKey();
    }

    /**
     * Checked both when a query starts and for every incoming event, so disabling the parameters
     * mutes running queries at once.
     */
    private boolean isEnabled() {
        return !drillingCalcParametersService.isDisable() && queryStrategy.isEnabled(drillingCalcParametersService);
    }

    private static class QueryState {
        @Nullable
        private final Live.Action runningQuery;
        @NotNull
        private final String eventType;

        private QueryState(@Nullable Live.Action runningQuery, @NotNull String eventType) {
            this.runningQuery = runningQuery;
            this.eventType = eventType;
        }
    }

    private class BaseDepthQueryListener extends AssetStateQueryListener {
        BaseDepthQueryListener(
                @NotNull String id,
                @NotNull String key,
                @NotNull String source,
                @Nullable Boolean log,
                @Nullable Boolean extra) {
            super(outputStrategy.getAssetTypeService(), id, key, source, log, extra);
        }

        @Override
        protected void onEvent(Map<String, Object> event) {
            // Events are dropped while the observer is disabled or when they have no data. The
            // output strategy may redirect an event to another asset, and a null target drops it.
            if (BaseDepthObserver.this.isEnabled() && event.get("data") != null) {
                String id = outputStrategy.getTargetId(getId(), event);
                if (id != null)
                    super.onEvent(id, event);
            }
        }

        @Override
        protected boolean shouldUpdate(@NotNull StateEntry entry, @Nullable StateEntry old) {
            return stateStrategy.shouldUpdate(entry, old);
        }
    }
}
