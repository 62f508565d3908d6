/*
 * Turns internal collector events flagged as realtime into collector and asset state. It reads the
 * event's collector instance and looks up, once, the assets that the relation cache links to that
 * instance. Each collector whose instance matches the event has those assets merged into its
 * assets state and gets a per-instance summary. Each linked asset of this listener's asset type
 * that has an enabled normalizer gets the same kind of summary in its own state. Both caches are
 * shared maps handed in at construction and passed on to the summary helpers.
 */
package net.elsaza.liverig.plugin.collectors;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetKey;
import net.elsaza.liverig.plugin.assets.AssetNormalizerService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.StateEntry;
import com.google.common.collect.ImmutableSet;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;
import net.elsaza.liverig.util.SafeConsumer;
import net.elsaza.pipes.time.Clock;
import net.elsaza.pipes.types.Type;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.jetbrains.annotations.NotNull;

/**
 * Asset of type Collector can receive internal event to update its status.
 *
 * Collector state gets a property "assets", which is set of assets receiving data.
 * Collector state gets other property "collector_summary".
 * Asset state gets the collector summary of the instance.
 */
class AssetInternalEventListener {

  /**
   * Metadata key for the rig name, which AssetRawEventListener stores as the third part of an
   * InstanceSource.
   */
  public static final String RIG_NAME = "rig_name";
  @NotNull
  private final Clock clock;
  @NotNull
  private final AssetTypeService assetTypeService;
  @NotNull
  private final String assetType;
  @NotNull
  private final ConcurrentHashMap<AssetKey, Map<String, Map<String, CollectorSourceSummary>>> cacheCollectorSourcesTime;
  @NotNull
  private final ConcurrentHashMap<AssetObserverToUpdateCollectorStatus.@NonNull InstanceSource, Set<AssetKey>> cacheCollectorAssetsRelation;
  @NotNull
  private final AssetTypeService collectorTypeService;
  @NotNull
  private final CollectorPartService collectorPartService;

  public AssetInternalEventListener(
      @NotNull Clock clock,
      @NotNull AssetTypeService assetTypeService,
      @NotNull String assetType,
      @NotNull AssetTypeService collectorTypeService,
      @NotNull CollectorPartService collectorPartService,
      @NotNull ConcurrentHashMap<AssetKey, Map<String, Map<String, CollectorSourceSummary>>> cacheCollectorSourcesTime,
      @NotNull ConcurrentHashMap<AssetObserverToUpdateCollectorStatus.InstanceSource, Set<AssetKey>> cacheCollectorAssetsRelation) {
    this.clock = clock;
    this.assetTypeService = assetTypeService;
    this.assetType = assetType;
    this.cacheCollectorSourcesTime = cacheCollectorSourcesTime;
    this.cacheCollectorAssetsRelation = cacheCollectorAssetsRelation;
    this.collectorTypeService = collectorTypeService;
    this.collectorPartService = collectorPartService;
  }

  /**
   * Events with no metadata, no true realtime flag or no instance string are ignored. Otherwise
   * the asset set is looked up once, so collector state and asset state are updated from the same
   * set, with collectors handled first.
   */
  void processInternalEvent(@NotNull Map<String, Object> event) {
    Map<?, ?> metadata = CollectorSummaryUtil.extractMetadataMap(event);

    // Boolean.TRUE.equals makes a missing flag count as not realtime instead of failing on
    // unboxing.
    if (metadata != null && Boolean.TRUE.equals(Type.BOOLEAN.cast(metadata.get("realtime")))) {
      String instance = Type.STRING.cast(metadata.get("instance"));
      if (instance == null) {
        return;
      }

      Set<AssetKey> assetsByCollectorInstance =
          CollectorSummaryUtil.getAssetsOfCacheByCollector(instance, cacheCollectorAssetsRelation);
      updateCollectorState(instance, event, assetsByCollectorInstance);

      updateAssetState(instance, event, assetsByCollectorInstance);
    }
  }

  private void updateCollectorState(
      @NotNull String instance,
      @NotNull Map<String, Object> event,
      @NotNull Set<AssetKey> assets) {
    // Every listed collector-type item is cast to Collector and kept only when its instance equals
    // the event's instance, ignoring case.
    collectorTypeService.list().stream()
        .map(collector -> (Collector) collector)
        .filter(collector -> instance.equalsIgnoreCase(collector.getInstance()))
        .forEach(SafeConsumer.safeConsumer(collector -> {
          // With no linked assets the assets state is left as it is, but the collector summary
          // below is still written.
          if (!assets.isEmpty()) {
            // The new assets state is the union of the cached assets and those already in the old
            // entry, so this path only adds assets. For example, cached {A, B} and old {B, C} give
            // {A, B, C}, with the duplicate B kept once.
            Function<StateEntry, Object> getUpdatedValue = oldEntry -> ImmutableSet.builder()
                .addAll(assets)
                .addAll(CollectorSummaryUtil.getAssetsFromCollectorState(oldEntry))
                .build();
            CollectorSummaryUtil.setCollectorState(collector.getId(), AssetObserverToUpdateCollectorStatus.ASSETS,
                getUpdatedValue, collectorTypeService, collectorPartService);
          }
          updateCollectorStateWithCollectorSummary(instance, event, collector);
        }));
  }

  private void updateAssetState(
      @NotNull String instance,
      @NotNull Map<String, Object> event,
      @NotNull Set<AssetKey> assetsToInclude) {
    // The relation cache can hold keys of other asset types, so only keys of this type whose asset
    // still exists and has an enabled normalizer are updated.
    assetsToInclude.stream()
        .filter(assetKey -> assetType.equals(assetKey.getAssetType()))
        .map(assetKey -> assetTypeService.get(assetKey.getAssetId()))
        .filter(Objects::nonNull)
        .filter(asset -> {
          NormalizerConfig config = AssetNormalizerService.Helper.getNormalizer(assetTypeService, asset);
          return config != null && config.enabled();
        })
        .forEach(asset -> updateAssetStateWithCollectorSummary(instance, event, asset));
  }

  private void updateAssetStateWithCollectorSummary(
      @NotNull String instance, @NotNull Map<String, Object> event, @NotNull Asset asset) {
    // The updater receives the old state entry and returns the new per-instance map that
    // setAssetCollectorState writes.
    Function<StateEntry, Object> getUpdatedValue = oldEntry -> {
      ImmutableSet<CollectorSourceSummary> sourceSummaries = CollectorSummaryUtil.getCollectorSourceSummaries(instance,
          new AssetKey(assetType, asset.getId(), asset.getName()), event, clock,
          cacheCollectorAssetsRelation, cacheCollectorSourcesTime, null);

      CollectorSummaryUtil.removeManualState(asset.getId(), assetTypeService);

      Map<String, CollectorSummary> collectors =
          CollectorSummaryUtil.getCollectorMapFromAssetState(oldEntry);
      // The asset's summary for this instance is replaced outright; entries for other instances in
      // the map are kept.
      collectors.put(instance, new CollectorSummary(event, sourceSummaries, null));

      return collectors;
    };
    CollectorSummaryUtil.setAssetCollectorState(asset.getId(), getUpdatedValue, assetTypeService);
  }

  private void updateCollectorStateWithCollectorSummary(
      @NotNull String instance, @NotNull Map<String, Object> event, @NotNull Collector collector) {
    Function<StateEntry, Object> getUpdatedValue = oldEntry -> {
      // Passes no asset key, unlike the asset-side updater, which passes the asset's own key.
      ImmutableSet<CollectorSourceSummary> sourceSummaries = CollectorSummaryUtil.getCollectorSourceSummaries(instance,
          null, event, clock,
          cacheCollectorAssetsRelation, cacheCollectorSourcesTime, null);

      CollectorSummaryUtil.removeManualState(collector.getId(), collectorTypeService);

      Map<String, CollectorSummary> collectors =
          CollectorSummaryUtil.getCollectorMapFromAssetState(oldEntry);
      // Unlike the asset side, the previous summary for this instance is passed into the new one,
      // so the collector summary is built from both the event and its earlier value.
      CollectorSummary newCollectorSummary = new CollectorSummary(event, sourceSummaries, collectors.get(instance));
      collectors.put(instance, newCollectorSummary);
      return collectors;
    };
    CollectorSummaryUtil.setCollectorState(collector.getId(), AssetObserverToUpdateCollectorStatus.COLLECTORS_SUMMARY,
        getUpdatedValue, collectorTypeService, collectorPartService);
  }

}
