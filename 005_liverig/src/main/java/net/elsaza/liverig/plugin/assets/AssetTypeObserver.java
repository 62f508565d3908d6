/*
 * Callbacks for asset types being registered and unregistered, all no-ops by default. The
 * overloads that take observers fall back to the name-only ones, so an implementation can override
 * whichever form it needs.
 */
package net.elsaza.liverig.plugin.assets;

import net.elsaza.liverig.plugin.util.ObserverCollection;

import org.jetbrains.annotations.NotNull;

public interface AssetTypeObserver {
    default void assetTypeRegistered(@NotNull String assetType) {
        // no-op
    }

    default void assetTypeUnregistered(@NotNull String assetType) {
        // no-op
    }

    /**
     * Specialized variant of {@link #assetTypeRegistered(String)} that also receives
     * the observers of the new asset type.
     */
    default void assetTypeRegistered(@NotNull String assetType, @NotNull ObserverCollection<AssetObserver> observers) {
        // Overriding only the name-only form still catches calls made through this overload.
        assetTypeRegistered(assetType);
    }

    /**
     * Specialized variant of {@link #assetTypeUnregistered(String)} that also receives
     * the observers of the asset type.
     */
    default void assetTypeUnregistered(@NotNull String assetType, @NotNull ObserverCollection<AssetObserver> observers) {
        assetTypeUnregistered(assetType);
    }
}
