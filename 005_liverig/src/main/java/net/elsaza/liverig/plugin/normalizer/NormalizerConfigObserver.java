/*
 * Keeps two follow queries running for each enabled asset: raw channel activity and normalized
 * activity, both feeding ChannelsActivityService. Normalizer changes, asset loads, asset deletion
 * and changes to the data quality gap all go through here. Each update first writes the asset's
 * normalization_enabled and event_type state, then replaces or stops the asset's queries.
 * normalizerObserverQueries holds one combined action per asset id; it is changed only under this
 * instance's lock, taken by update and assetDeleted.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import net.elsaza.live.Live;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetKey;
import net.elsaza.liverig.plugin.assets.AssetLoadedObserver;
import net.elsaza.liverig.plugin.assets.AssetNormalizerObserver;
import net.elsaza.liverig.plugin.assets.AssetNormalizerService;
import net.elsaza.liverig.plugin.assets.AssetStateService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.StateEntry;
import net.elsaza.liverig.plugin.collectors.CollectorPartService;
import net.elsaza.liverig.plugin.collectors.CollectorSummaryUtil;
import net.elsaza.liverig.plugin.curves.StandardCurves;
import net.elsaza.liverig.plugin.dataquality.DataQualityService;
import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NormalizerConfigObserver implements AssetNormalizerObserver, AssetLoadedObserver, DataQualityService.DataQualitySettingsObserver {
    private static final Logger LOGGER = LoggerFactory.getLogger(NormalizerConfigObserver.class);

    @NotNull
    private final Live.Queries queries;
    @NotNull
    private final AssetTypeService assetTypeService;
    @NotNull
    private final StandardCurves standardCurves;
    private final DataQualityService dataQualityService;
    /**
     * Gap length, in milliseconds, that the current queries were built with; onSetConfig compares
     * it with the setting to decide whether to rebuild.
     */
    private AtomicInteger lastGap;

    @NotNull
    private final String assetType;
    private final NormalizerConfigExpressions normalizerConfigExpressions;
    private final ChannelsActivityService channelsActivityService;
    @NotNull
    private final AssetTypeService collectorTypeService;
    /**
     * Registered query pair per asset id; undoing the action removes both queries at once.
     */
    private final HashMap<String, Live.Action> normalizerObserverQueries = new HashMap<>();
    /**
     * State key that stores the enabled flag on the asset.
     */
    private static final String NORMALIZATION_ENABLED = "normalization_enabled";


    /**
     * Registration comes last, after every field is set, so any onSetConfig callback sees a
     * complete object. lastGap starts at the current gap, so only a later change restarts queries.
     */
    public NormalizerConfigObserver(@NotNull Live live,
                                    @NotNull AssetTypeService assetTypeService, @NotNull String assetType,
                                    @NotNull NormalizerConfigExpressions normalizerConfigExpressions,
                                    @NotNull ChannelsActivityService channelsActivityService,
                                    @NotNull StandardCurves standardCurves,
                                    @NotNull AssetTypeService collectorTypeService,
                                    @NotNull DataQualityService dataQualityService) throws Exception {
        queries = live.queries();
        this.assetTypeService = assetTypeService;
        this.assetType = assetType;
        this.normalizerConfigExpressions = normalizerConfigExpressions;
        this.channelsActivityService = channelsActivityService;
        this.standardCurves = standardCurves;
        this.collectorTypeService = collectorTypeService;
        this.dataQualityService = dataQualityService;
        this.lastGap = new AtomicInteger(dataQualityService.minimumTimeForGapInMilliseconds());
        dataQualityService.registerObserver(live, this);
    }

    /**
     * Throws NullPointerException for an unknown id, before any state is written; otherwise state
     * is written first, then the queries follow the new config.
     */
    @Override
    public void normalizerSet(@NotNull String id, @Nullable NormalizerConfig config) {
        Asset asset = Objects.requireNonNull(assetTypeService.get(id));
        updateAssetStateWithNormalizationEnableInfo(asset, config);
        update(asset, config);
    }

    /**
     * With no config or a disabled one, the asset's collector links are removed in both
     * directions. normalization_enabled is always written, and is true only for an enabled config;
     * event_type is written only when a config exists.
     */
    private void updateAssetStateWithNormalizationEnableInfo(@NotNull Asset asset, @Nullable NormalizerConfig config) {
        if (config == null || !config.enabled()) {
            CollectorSummaryUtil.removeAllCollectorsOfAssetStateAndRemoveAssetOfCollectorState(new AssetKey(assetType, asset.getId()),
                    assetTypeService,
                    collectorTypeService,
                    Objects.requireNonNull(collectorTypeService.getPartService(CollectorPartService.class)));
        }

        StateEntry entry = new StateEntry();
        entry.setData(config != null && config.enabled());
        entry.setSource(assetType + '/' + asset.getId());
        entry.setLog(false);
        entry.setExtra(false);
        AssetStateService.Helper.setState(assetTypeService, asset.getId(), NORMALIZATION_ENABLED, StateEntry.Level.AUTO, entry);

        if (config != null) {
            StateEntry entryEventType = new StateEntry();
            entryEventType.setData(config.event_type());
            entryEventType.setLog(false);
            entryEventType.setExtra(false);
            AssetStateService.Helper.setState(assetTypeService, asset.getId(), "event_type", StateEntry.Level.AUTO, entryEventType);
        }
    }

    @Override
    public void assetLoaded(@NotNull Asset asset) {
        updateFromAsset(asset);
    }

    /**
     * Shared path for asset loads and gap changes: it reads the stored normalizer, then takes the
     * same two steps as normalizerSet.
     */
    private void updateFromAsset(@NotNull Asset asset) {
        NormalizerConfig normalizerConfig = AssetNormalizerService.Helper.getNormalizer(assetTypeService, asset);
        updateAssetStateWithNormalizationEnableInfo(asset, normalizerConfig);
        update(asset, normalizerConfig);
    }

    /**
     * Stops the asset's queries and resets its activity data; the asset's state entries are not
     * written here.
     */
    @Override
    public synchronized void assetDeleted(@NotNull String id) {
        stopActivityQueries(id);
    }

    /**
     * Queries start only for an enabled config with both a filter and an event type. If the config
     * is enabled but either one is empty, neither branch runs, and any pair already registered for
     * the id is left as it is.
     */
    private void runQueries(@NotNull String id, @NotNull Asset asset, @Nullable NormalizerConfig normalizerConfig) {
        if (normalizerConfig != null && normalizerConfig.enabled()) {
            String assetFilter = normalizerConfig.filter();
            String assetEventType = normalizerConfig.event_type();

            if (!Strings.isNullOrEmpty(assetFilter) && !Strings.isNullOrEmpty(assetEventType)) {
                String channelsActivityExpression = normalizerConfigExpressions.channelsActivity(assetFilter, normalizerConfig, standardCurves, dataQualityService);
                String normalizedChannelsActivityExpression = normalizerConfigExpressions.normalizedChannelsActivity(assetEventType, dataQualityService);

                // Returning here happens before stopActivityQueries, so any pair already running
                // keeps running.
                if (Strings.isNullOrEmpty(channelsActivityExpression)) return;

                Query query = new Query(channelsActivityExpression)
                        .description("channels activity for " + assetFilter)
                        .preloadWindow().follow().listenWith(new QueryListener.Empty() {
                            @Override
                            public void onEvent(QueryEvent event, boolean history) throws Exception {
                                channelsActivityService.update(event, assetType, Strings.nullToEmpty(asset.getId()));
                            }
                        });

                Query queryNormalized = new Query(normalizedChannelsActivityExpression)
                        .description("normalized channels activity for " + assetEventType)
                        .preloadWindow().follow().listenWith(new QueryListener.Empty() {
                            @Override
                            public void onEvent(QueryEvent event, boolean history) throws Exception {
                                channelsActivityService.updateNormalized(event, assetType, Strings.nullToEmpty(asset.getId()));
                            }
                        });

                // Stopping before adding keeps at most one pair per id, and resets the activity
                // data so the new queries start from empty.
                stopActivityQueries(id);
                try {
                    // Both queries go in through one add call, so the single stored action undoes
                    // both.
                    Live.Action action = queries.add(query, queryNormalized);
                    normalizerObserverQueries.put(id, action);
                    LOGGER.info("Started query for {}/{}", assetType, asset.getId());
                } catch (Exception e) {
                    LOGGER.warn("Could not perform queries {}", query, e);
                }
            }
        } else {
            stopActivityQueries(id);
        }
    }

    /**
     * Resets the activity data even when no queries are registered, then undoes the stored pair if
     * there is one.
     */
    private void stopActivityQueries(String id) {
        channelsActivityService.reset(assetType, id);
        Live.Action queries = normalizerObserverQueries.remove(id);
        if (queries != null)
            queries.undo();
    }

    /**
     * Holds the instance lock, the same one assetDeleted takes, while queries are stopped and
     * started, so changes to normalizerObserverQueries never overlap.
     */
    private synchronized void update(@NotNull Asset asset, @Nullable NormalizerConfig normalizerConfig) {
        runQueries(asset.getId(), asset, normalizerConfig);
    }

    @Override
    public void onSetConfig() {
        // Example: with lastGap at 60000 and a new setting of 120000, the compare-and-set succeeds
        // for one caller only. Every listed asset is then rebuilt, with "over last 120000
        // milliseconds".
        int nextGap = dataQualityService.minimumTimeForGapInMilliseconds();
        int localLastGap = lastGap.get();
        // restart the queries only when the gap window has actually changed
        if (localLastGap != nextGap && lastGap.compareAndSet(localLastGap, nextGap))
            assetTypeService.list().forEach(this::updateFromAsset);
    }
}
