/*
 * Per-asset-type service for reading, writing and listing asset state and its logged history,
 * where only getAssetState has to be implemented. The default read methods return empty or null
 * results and the default setState throws, so a read-only implementation needs just one method.
 * Helper looks up the service on an AssetTypeService and falls back to the same empty results, or
 * the same exception, when the type has none.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.elsaza.liverig.plugin.settings.SettingLogData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This interface holds methods to modify, view and reset the current state of the asset and also
 * its log.
 */
public interface AssetStateService {
    default @NotNull Map<String, EnumMap<StateEntry.Level, StateEntry>> listState(@NotNull String id) {
        return Collections.emptyMap();
    }
    default @Nullable StateEntry getState(@NotNull String id, @NotNull String key, @Nullable StateEntry.Level level) {
        return null;
    }
    default void setState(@NotNull String id, @NotNull String key, @NotNull StateEntry.Level level, @Nullable StateEntry state) {
        // The default rejects writes, so implementations that take state changes must override
        // this.
        throw new UnsupportedOperationException("setState");
    }
    default @NotNull Collection<SettingLogData> stateLoggedSettings(@NotNull String id, @NotNull String key, @NotNull StateEntry.Level level) {
        return Collections.emptyList();
    }
    default @Nullable StateEntry loggedStateById(@NotNull String assetId, @NotNull String key, @NotNull StateEntry.Level level, @NotNull Integer settingsId) {
        return null;
    }
    /**
     * Adds the full AssetState for the asset's id to the asset data.
     */
    default void includeState(@NotNull AssetData assetData, @NotNull Asset asset) {
        assetData.includeState(getAssetState(asset.getId()));
    }
    @NotNull AssetState getAssetState(String id);

    /**
     * Static helpers that resolve the AssetStateService on every call instead of caching it.
     */
    class Helper {
        private Helper() {
        }

        public static @NotNull Map<String, EnumMap<StateEntry.Level, StateEntry>> listState(final @NotNull AssetTypeService assetTypeService, final @NotNull String id) {
            AssetStateService service = assetTypeService.getPartService(AssetStateService.class);
            return service == null ? Collections.emptyMap() : service.listState(id);
        }

        public static @Nullable StateEntry getState(final @NotNull AssetTypeService assetTypeService, final @NotNull String id, final @NotNull String key, final @Nullable StateEntry.Level level) {
            AssetStateService service = assetTypeService.getPartService(AssetStateService.class);
            return service == null ? null : service.getState(id, key, level);
        }

        public static void setState(final @NotNull AssetTypeService assetTypeService, final @NotNull String id, final @NotNull String key, final @NotNull StateEntry.Level level, final @Nullable StateEntry state) {
            AssetStateService service = assetTypeService.getPartService(AssetStateService.class);
            // With no service this throws the same exception as the default setState, so callers
            // see one failure type either way.
            if (service == null)
                throw new UnsupportedOperationException("setState");
            service.setState(id, key, level, state);
        }

        public static @NotNull Collection<SettingLogData> stateLoggedSettings(final @NotNull AssetTypeService assetTypeService, final @NotNull String assetId, final @NotNull String key, final @NotNull StateEntry.Level level) {
            AssetStateService service = assetTypeService.getPartService(AssetStateService.class);
            return service == null ? Collections.emptyList() : service.stateLoggedSettings(assetId, key, level);
        }

        public static @Nullable StateEntry loggedStateById(final @NotNull AssetTypeService assetTypeService, final @NotNull String assetId, final @NotNull String key, final @NotNull StateEntry.Level level, final @NotNull Integer settingsId) {
            AssetStateService service = assetTypeService.getPartService(AssetStateService.class);
            return service == null ? null : service.loggedStateById(assetId, key, level, settingsId);
        }

        public static void includeState(final @NotNull AssetTypeService assetTypeService, final @NotNull AssetData assetData, final @NotNull Asset asset) {
            AssetStateService service = assetTypeService.getPartService(AssetStateService.class);
            // With no service this does nothing, leaving the asset data without state.
            if (service != null)
                service.includeState(assetData, asset);
        }

        public static @Nullable AssetState getAssetState(final @NotNull AssetTypeService assetTypeService, final String assetId) {
            AssetStateService service = assetTypeService.getPartService(AssetStateService.class);
            return service == null ? null : service.getAssetState(assetId);
        }
    }
}
