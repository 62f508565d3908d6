/*
 * Asset type with optional named parts and part services; the defaults give none, with null or
 * empty results, and setPart rejects every part name.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import net.elsaza.liverig.plugin.settings.SettingLogData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AssetTypeService extends AssetTypeBase {
    @Nullable
    default Object toPart(@NotNull String part, @NotNull Map<String, ?> data) {
        return null;
    }
    default @Nullable Object getPart(@NotNull String id, @NotNull String part) {
        return null;
    }
    default void setPart(@NotNull String id, @NotNull String part, @Nullable Object partData) {
        // The default fails for every part name, so a type that takes part writes must override
        // this.
        throw new IllegalArgumentException("Unknown asset part " + part);
    }
    /**
     * Returning null here is what makes AssetStateService.Helper use its fallbacks.
     */
    default @Nullable <T> T getPartService(@NotNull Class<T> serviceClass) {
        return null;
    }
    default @NotNull Collection<SettingLogData> partLoggedSettings(@NotNull String assetId, @NotNull String part) {
        return Collections.emptyList();
    }
    default @Nullable Object loggedPartById(@NotNull String assetId, @NotNull String part, @NotNull Integer settingsId) {
        return null;
    }
}
