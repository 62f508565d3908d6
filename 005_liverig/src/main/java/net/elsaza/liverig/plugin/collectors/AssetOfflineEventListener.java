/*
 * Writes offline collector summaries into asset state. At plugin start it does this for every
 * asset, with no instance given. On an offline-status event it finds the collectors whose instance
 * matches the event, reads the assets recorded in their assets state, and marks only those assets
 * of this listener's type offline for that instance. Each asset's new value comes from its old
 * state entry through the shared summary helper.
 */
package net.elsaza.liverig.plugin.collectors;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.elsaza.liverig.plugin.assets.AssetKey;
import net.elsaza.liverig.plugin.assets.AssetStateService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.StateEntry;
import net.elsaza.liverig.util.SafeConsumer;
import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Updates asset states with offline status.
 *
 * Does the job in two ways:
 * - On initialization (updating already assets known in the system, from all collectors instances).
 * - On offline status events received from a collector. Loads assets of such collector instance and updates them.
 */
class AssetOfflineEventListener {

  @NotNull
  private final AssetTypeService assetTypeService;
  @NotNull
  private final AssetTypeService collectorTypeService;
  @NotNull
  private final String assetType;

  AssetOfflineEventListener(
      @NotNull AssetTypeService assetTypeService,
      @NotNull AssetTypeService collectorTypeService,
      @NotNull String assetType) {
    this.assetType = assetType;
    this.assetTypeService = assetTypeService;
    this.collectorTypeService = collectorTypeService;
  }

  void changeAllInstancesToOfflineWhenPluginStarted() {
    this.assetTypeService.list()
        .forEach(SafeConsumer.safeConsumer(asset ->
            updateStateToOffline(null, asset.getId())));
  }

  void processStatusOfflineEvent(@NotNull Map<String, Object> event) {
    // The instance must be present: a null here makes the instance comparison below throw before
    // any collector is handled.
    String instance = Type.STRING.cast(event.get("instance"));
    collectorTypeService.list().stream()
        .map(asset -> (Collector) asset)
        .filter(collector -> instance.equalsIgnoreCase(collector.getInstance()))
        .forEach(SafeConsumer.safeConsumer(collector -> {
          // Reads the collector's assets state at AUTO level, the set that realtime internal
          // events merge asset keys into.
          StateEntry state = AssetStateService.Helper
              .getState(collectorTypeService, collector.getId(), AssetObserverToUpdateCollectorStatus.ASSETS,
                  StateEntry.Level.AUTO);
          updateAssetsStatusToOffline(instance, CollectorSummaryUtil.getAssetsFromCollectorState(state));
        }));
  }

  private void updateAssetsStatusToOffline(@NotNull String instance, @NotNull Set<AssetKey> assetsToUpdate) {
    // Scans all assets and keeps those whose id matches a key of this asset type, comparing the
    // type ignoring case; null assets and null keys are skipped.
    assetTypeService.list().stream()
        .filter(asset ->
            asset != null && assetsToUpdate.stream()
                .anyMatch(assetToUpdate -> assetToUpdate != null &&
                    assetType.equalsIgnoreCase(assetToUpdate.getAssetType()) &&
                    assetToUpdate.getAssetId().equals(asset.getId())))

        .forEach(SafeConsumer.safeConsumer(asset -> updateStateToOffline(instance, asset.getId())));
  }

  /**
   * The instance is null at plugin start and the event's instance otherwise; the helper builds the
   * offline summary from it and the old entry.
   */
  private void updateStateToOffline(@Nullable String instance, String id) {
    Function<StateEntry, Object> getUpdatedValue =
        oldEntry -> CollectorSummaryUtil
            .getCollectorSummaryUpdatedToOffline(id, instance, assetTypeService, oldEntry);
    CollectorSummaryUtil.setAssetCollectorState(id, getUpdatedValue, assetTypeService);
  }

}
