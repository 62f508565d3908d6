/*
 * Records, for one asset's raw query, which collector instance and source each event came from,
 * using the event's metadata. It updates the nested source-summary cache under the given asset key
 * and links the (instance, source, rig name) triple to that asset in the relation cache.
 */
package net.elsaza.liverig.plugin.collectors;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.elsaza.liverig.plugin.assets.AssetKey;
import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;

/**
 * Updates the collector caches from the raw events of an asset.
 */
class AssetRawEventListener {

  static void processRawEvent(
      @NotNull Map<String, Object> event,
      @NotNull Map<AssetKey, Map<String, Map<String, CollectorSourceSummary>>> cacheCollectorSourcesTime,
      @NotNull Map<AssetObserverToUpdateCollectorStatus.InstanceSource, Set<AssetKey>> cacheCollectorAssetsRelation,
      @NotNull AssetKey assetKey) {
    Map<?, ?> metadata = CollectorSummaryUtil.extractMetadataMap(event);

    String sourceName =
        metadata != null ? Type.STRING.cast(metadata.get("source_name")) : null;

    String instance =
        metadata != null ? Type.STRING.cast(metadata.get("instance")) : null;

    String rigName =
        metadata != null ? Type.STRING.cast(metadata.get(AssetInternalEventListener.RIG_NAME)) : null;

    // Events without an instance or a source name change nothing; a missing rig name still records
    // the relation, with a null rig name. The first event for a source creates its summary, and
    // later ones are merged into it.
    if (instance != null && sourceName != null) {
      cacheCollectorSourcesTime
          .computeIfAbsent(assetKey, x -> new ConcurrentHashMap<>())
          .computeIfAbsent(instance, y -> new ConcurrentHashMap<>())
          .compute(sourceName, (k, v) -> v == null ?
              new CollectorSourceSummary(event) : v.mergeNewEvent(event));

      AssetObserverToUpdateCollectorStatus.InstanceSource
          instanceSource = new AssetObserverToUpdateCollectorStatus.InstanceSource(instance, sourceName, rigName);
      // The value is a concurrent key set, so adding the same asset key again keeps one copy.
      cacheCollectorAssetsRelation
          .computeIfAbsent(instanceSource, k -> ConcurrentHashMap.newKeySet()).add(assetKey);
    }
  }

}
