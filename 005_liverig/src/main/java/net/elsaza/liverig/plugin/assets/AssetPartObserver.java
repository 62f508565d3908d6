package net.elsaza.liverig.plugin.assets;

import org.jetbrains.annotations.NotNull;

/**
 * Any class can implement this if it wants to observe asset data changes
 */
public interface AssetPartObserver extends AssetObserver {
    /**
     * Method that will be called when a part is updated.
     *
     * @param assetId the id of the updated asset
     * @param part    the value of the asset
     */
    void partSet(@NotNull String assetId, @NotNull String part);
}
