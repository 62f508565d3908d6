/*
 * Output strategy that writes results back to the asset that produced them, using the asset type
 * service given at construction.
 */
package net.elsaza.liverig.plugin.wells.depth;

import java.util.Map;

import net.elsaza.liverig.plugin.assets.AssetTypeService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SameAssetOutputStrategy implements OutputStrategy {

    private final AssetTypeService assetTypeService;

    SameAssetOutputStrategy(AssetTypeService assetTypeService) {
        this.assetTypeService = assetTypeService;
    }

    @Override
    public @NotNull AssetTypeService getAssetTypeService() {
        return assetTypeService;
    }

    /**
     * The event is ignored, and the returned id is never null here even though the interface
     * allows it.
     */
    @Override
    public @Nullable String getTargetId(@NotNull String id, @NotNull Map<String, Object> event) {
        return id;
    }
}
