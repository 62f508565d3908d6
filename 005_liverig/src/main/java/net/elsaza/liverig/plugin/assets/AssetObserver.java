package net.elsaza.liverig.plugin.assets;

import org.jetbrains.annotations.NotNull;

/**
 * Any class can implement this if it wants to observe assets
 */
public interface AssetObserver {
    /**
     * Method that observes the saving of assets
     *
     * @param asset
     *         the asset that was persisted
     */
    default void assetSaved(@NotNull Asset asset) {
    }

    /**
     * Method that observes the deletion of assets, all we have is the id
     *
     * @param assetId
     *         the id of the asset being deleted
     */
    default void assetDeleting(@NotNull String assetId) {
    }

    /**
     * Method that observes the deletion of assets, all we have is the id
     *
     * @param assetId
     *         the id of the deleted asset
     */
    default void assetDeleted(@NotNull String assetId) {
    }

    /**
     * Method that validates an asset before it is saved
     *
     * @param asset
     *         the asset that wants to be persisted
     */
    default void validateAssetBeforeSave(@NotNull Asset asset) {
    }
}
