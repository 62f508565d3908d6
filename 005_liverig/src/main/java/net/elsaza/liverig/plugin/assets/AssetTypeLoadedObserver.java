/*
 * Asset type observer that adds a no-op hook for when a type is loaded.
 */
package net.elsaza.liverig.plugin.assets;

import org.jetbrains.annotations.NotNull;

public interface AssetTypeLoadedObserver extends AssetTypeObserver {
    default void assetTypeLoaded(@NotNull String assetType) {
        // no-op
    }
}
