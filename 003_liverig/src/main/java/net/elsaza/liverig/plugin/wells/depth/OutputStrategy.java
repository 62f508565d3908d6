package net.elsaza.liverig.plugin.wells.depth;

import java.util.Map;

import net.elsaza.liverig.plugin.assets.AssetTypeService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Chooses the asset that receives a depth event and the asset type service that stores it; a null
 * target id drops the event.
 */
interface OutputStrategy {
    @NotNull
    AssetTypeService getAssetTypeService();

    @Nullable
    String getTargetId(@NotNull String id, @NotNull Map<String, Object> event);
}
