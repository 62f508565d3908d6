/*
 * Keeps the collector caches and per-asset raw queries in step with assets and collector settings.
 * At construction it marks every asset's collector summaries offline, registers for
 * collector-setting changes and starts two followed global queries that feed internal events and
 * offline-status events to the two listeners. Each asset with an enabled normalizer and a filter
 * gets a raw query whose events fill the two shared caches through AssetRawEventListener. Asset
 * load, save, normalizer and delete callbacks clear that asset's cache entries and restart or stop
 * its query. A settings change restarts the global queries and re-runs the per-asset update for
 * every asset.
 */
package net.elsaza.liverig.plugin.collectors;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.elsaza.live.Live;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetKey;
import net.elsaza.liverig.plugin.assets.AssetLoadedObserver;
import net.elsaza.liverig.plugin.assets.AssetNormalizerObserver;
import net.elsaza.liverig.plugin.assets.AssetNormalizerService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import com.google.common.annotations.VisibleForTesting;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;
import net.elsaza.liverig.util.SafeConsumer;
import net.elsaza.pipes.time.Clock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetObserverToUpdateCollectorStatus
    implements AssetNormalizerObserver, AssetLoadedObserver {

  /**
   * Running raw-filter query action per asset id; removing an entry and calling undo on it is how
   * an asset's query is stopped.
   */
  private final ConcurrentHashMap<String, Live.Action> collectorRawQueries = new ConcurrentHashMap<>();
  private static final Logger LOGGER = LoggerFactory.getLogger(AssetObserverToUpdateCollectorStatus.class);
  @NotNull
  private final Live.Queries queries;
  @NotNull
  private final AssetTypeService assetTypeService;
  @NotNull
  private final String assetType;
  @NotNull
  private final AssetOfflineEventListener assetOfflineEventListener;
  @NotNull
  private final AssetInternalEventListener assetInternalEventListener;
  @NotNull
  private final AssetTypeService collectorTypeService;
  static final String OFFLINE = "OFFLINE";
  static final String ONLINE = "ONLINE";
  static final String BACKLOG = "BACKLOG";
  static final String ALL_SOURCES_OFFLINE = "ALL_SOURCES_OFFLINE";
  static final String ERROR = "ERROR";
  /**
   * State property holding, per collector instance, the summary map written on both collectors and
   * assets.
   */
  public static final String COLLECTORS_SUMMARY = "collector_summary";
  /**
   * Collector state property holding the set of asset keys linked to that collector.
   */
  static final String ASSETS = "assets";

  /**
   * Source summaries per asset and collector instance, updated from the raw events of each asset.
   */
  @VisibleForTesting
  final ConcurrentHashMap<AssetKey, Map<String, Map<String, CollectorSourceSummary>>> cacheCollectorSourcesTime = new ConcurrentHashMap<>();

  /**
   * Relates (instance, source, rig name) of a collector with assets. Used to update asset states when collector
   * receives data from the external sources.
   */
  @VisibleForTesting
  final ConcurrentHashMap<InstanceSource, Set<AssetKey>> cacheCollectorAssetsRelation = new ConcurrentHashMap<>();

  private final CollectorService collectorService;
  /**
   * Single action covering both global queries, so one undo stops both; replaced on each restart.
   */
  private Live.Action globalQueriesAction;

  public AssetObserverToUpdateCollectorStatus(
      @NotNull Live live,
      @NotNull AssetTypeService assetTypeService,
      @NotNull AssetTypeService collectorTypeService,
      @NotNull String assetType,
      @NotNull CollectorService collectorService) throws Exception {
    queries = live.queries();
    this.assetTypeService = assetTypeService;
    this.assetType = assetType;
    this.collectorTypeService = collectorTypeService;
    this.collectorService = collectorService;
    Clock clock = live.time().clock();
    // Construction fails with a NullPointerException when the collector type service has no
    // CollectorPartService.
    final CollectorPartService collectorPartService = Objects.requireNonNull(collectorTypeService.getPartService(CollectorPartService.class));

    this.assetOfflineEventListener = new AssetOfflineEventListener(assetTypeService, collectorTypeService, assetType);
    this.assetInternalEventListener = new AssetInternalEventListener(
        clock, assetTypeService, assetType, collectorTypeService, collectorPartService,
        cacheCollectorSourcesTime, cacheCollectorAssetsRelation);

    // The offline reset runs before any query starts, and a failure in it is logged without
    // stopping construction.
    try {
      LOGGER.info("will update collectors of assets to offline");
      assetOfflineEventListener.changeAllInstancesToOfflineWhenPluginStarted();
    } catch (Exception e) {
      LOGGER.error("Error updating collector of assets states to offline", e);
    }

    // Registered before the first query run; each settings change runs the global queries again
    // and re-updates every asset.
    collectorService.registerObserver(live, this::onCollectorSettingsChange);
    runGlobalQueriesToUpdateAsset();
  }

  /**
   * Synchronized, so the constructor and settings callbacks cannot interleave undoing the old pair
   * and starting a new one. When the collectors feature is disabled, the old pair is undone and
   * nothing new starts.
   */
  private synchronized void runGlobalQueriesToUpdateAsset() {
    try {
      if (globalQueriesAction != null) {
        globalQueriesAction.undo();
      }
    } catch (Exception e) {
      LOGGER.error("Unexpected error", e);
    }

    if (!collectorService.getCollectorsFeatureDisabled()) {
      try {
        globalQueriesAction = queries.run(
            new Query(CollectorExpressions.internalQuery())
                .description("Monitoring internal events to create collector state")
                .preloadWindow(false)
                .follow()
                .listenWith(new QueryListener.Empty() {
                  @Override
                  public void onEvent(QueryEvent event, boolean history) {
                    event.forEach(SafeConsumer.safeConsumer(assetInternalEventListener::processInternalEvent));
                  }
                }),
            new Query(CollectorExpressions.statusOfflineQuery())
                .description("Monitoring internal events to change collector state to offline")
                .preloadWindow(false)
                .follow()
                .listenWith(new QueryListener.Empty() {
                  @Override
                  public void onEvent(QueryEvent event, boolean history) {
                    event.forEach(SafeConsumer.safeConsumer(assetOfflineEventListener::processStatusOfflineEvent));
                  }
                })
        );
      } catch (Exception e) {
        LOGGER.error("Error starting query to update collector states ", e);
      }
    }

  }

  /**
   * Global queries restart first; then each asset is cleared and rebuilt, so a feature toggle
   * reaches both the global and the per-asset queries.
   */
  private void onCollectorSettingsChange() {
    runGlobalQueriesToUpdateAsset();
    assetTypeService.list().forEach(this::update);
  }

  /**
   * The raw query starts only when the feature is enabled and the asset has an enabled normalizer
   * with a non-null filter. Each of the other cases stops the asset's query and clears its cache
   * entries.
   */
  private void runQueriesByAsset(@NotNull String id, @NotNull Asset asset) {
    final AssetKey assetKey = new AssetKey(assetType, id, asset.getName());
    if (collectorService.getCollectorsFeatureDisabled()) {
      stopQueriesAndClearCacheByAsset(assetKey);
      return;
    }
    NormalizerConfig normalizerConfig = AssetNormalizerService.Helper.getNormalizer(assetTypeService, asset);
    if (normalizerConfig != null && normalizerConfig.enabled()) {
      final String assetFilter = normalizerConfig.filter();
      if (assetFilter == null) {
        stopQueriesAndClearCacheByAsset(assetKey);
        return;
      }

      Query query = new Query(CollectorExpressions.assetFilterRawQuery(assetFilter))
          .description("Raw filter query to update collector state for asset " + assetFilter)
          .preloadWindow(false)
          .follow()
          .listenWith(new QueryListener.Empty() {
            @Override
            public void onEvent(QueryEvent event, boolean history) {
              // Each raw event updates the shared caches under the key captured here, which also
              // carries the asset name.
              event.forEach(eventMap -> AssetRawEventListener.processRawEvent(eventMap, cacheCollectorSourcesTime,
                  cacheCollectorAssetsRelation, assetKey));
            }
          });

      // first remove its current queries running for this id
      stopAssetFilterRawQueries(id);
      try {
        // The id was just cleared, so put usually returns null, but a query stored for the same id
        // between the two calls is still undone and not left running. If run throws, nothing is
        // stored.
        Live.Action previous = collectorRawQueries.put(id, queries.run(query));
        if (previous != null) {
          previous.undo();
        }
      } catch (Exception e) {
        // If the run fails, no query is stored for this id, and the failure is logged.
        LOGGER.warn("Could not perform queries {}", query, e);
      }
    } else {
      stopQueriesAndClearCacheByAsset(assetKey);
    }
  }

  private void update(@NotNull Asset asset) {
    // Drops the asset's cached sources and relations before its query restarts, so data seen under
    // an old filter is not kept.
    clearCacheByAsset(new AssetKey(assetType, asset.getId()));
    runQueriesByAsset(asset.getId(), asset);
  }

  @Override
  public void normalizerSet(@NotNull String id, @Nullable NormalizerConfig config) {
    // An unknown id throws here, so no query is started for it.
    final Asset asset = Objects.requireNonNull(assetTypeService.get(id));
    update(asset);
  }

  @Override
  public void assetLoaded(@NotNull Asset asset) {
    update(asset);
  }

  @Override
  public void assetDeleted(@NotNull String id) {
    // The asset key is removed from collector assets state, with no instance given, before its
    // query is stopped and its cache entries are cleared.
    CollectorSummaryUtil.removeAssetOfCollectorState(null, new AssetKey(assetType, id),
        collectorTypeService, Objects.requireNonNull(collectorTypeService.getPartService(CollectorPartService.class)));
    stopQueriesAndClearCacheByAsset(new AssetKey(assetType, id));
  }

  @Override
  public void assetSaved(@NotNull Asset asset) {
    // Same removal as on delete. The assets state is rebuilt by later realtime internal events
    // once the new raw query refills the relation cache.
    CollectorSummaryUtil.removeAssetOfCollectorState(null, new AssetKey(assetType, asset.getId()),
        collectorTypeService, Objects.requireNonNull(collectorTypeService.getPartService(CollectorPartService.class)));
    update(asset);
  }

  private void stopQueriesAndClearCacheByAsset(@NotNull AssetKey assetKey) {
    stopAssetFilterRawQueries(assetKey.getAssetId());
    clearCacheByAsset(assetKey);
  }

  private void stopAssetFilterRawQueries(@NotNull String id) {
    try {
      Live.Action queriesRaw = collectorRawQueries.remove(id);
      if (queriesRaw != null) {
        queriesRaw.undo();
      }
    } catch (Exception e) {
      LOGGER.error("Unexpected error", e);
    }
  }

  /**
   * Matching keys are collected first and removed in a second pass; sets left empty stay in the
   * map. For example, {(i1,s1)->{A,B}, (i2,s2)->{A}} cleared for A becomes {(i1,s1)->{B},
   * (i2,s2)->{}}, and A's source summaries are removed.
   */
  private void clearCacheByAsset(@NotNull AssetKey assetKey) {
    Set<InstanceSource> instanceSources = new HashSet<>();
    cacheCollectorAssetsRelation.forEach((instanceSource, assetKeys) -> {
      if (assetKeys.contains(assetKey)) {
        instanceSources.add(instanceSource);
      }
    });
    instanceSources.forEach(instanceSource -> cacheCollectorAssetsRelation.get(instanceSource).remove(assetKey));
    cacheCollectorSourcesTime.remove(assetKey);
  }

  @VisibleForTesting
  ConcurrentHashMap<String, Live.Action> getCollectorRawQueries() {
    return collectorRawQueries;
  }

  /**
   * Relation-cache key. Equality and hash use all three fields, so the same instance and source
   * under different rig names, or with a null rig name, are separate keys.
   */
  public static class InstanceSource {
    @NotNull
    private final String instance;
    @Nullable
    private final String source;

    @Nullable
    private final String rigName;

    InstanceSource(@NotNull String instance, @Nullable String source) {
      this(instance, source, null);
    }

    InstanceSource(@NotNull String instance, @Nullable String source, @Nullable String rigName) {
      this.instance = instance;
      this.source = source;
      this.rigName = rigName;
    }

    @NotNull
    public String getInstance() {
      return instance;
    }

    @Nullable
    public String getSource() {
      return source;
    }

    @Nullable
    public String getRigName() {
      return rigName;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      InstanceSource that = (InstanceSource) o;
      return Objects.equals(instance, that.instance) && Objects.equals(source, that.source) && Objects.equals(
          rigName, that.rigName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(instance, source, rigName);
    }
  }

}
