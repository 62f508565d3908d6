/*
 * Adds an optional assetLoaded callback to AssetObserver; it does nothing by default.
 */
package net.elsaza.liverig.plugin.assets;

import org.jetbrains.annotations.NotNull;

public interface AssetLoadedObserver extends AssetObserver {
    default void assetLoaded(@NotNull Asset asset) {
    }
}
