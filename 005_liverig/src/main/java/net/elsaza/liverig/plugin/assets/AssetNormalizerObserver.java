/*
 * Receives callbacks about normalizers attached to assets: a normalizer being set or cleared, a
 * reprocessing request, and each raw message being normalized. Every method has an empty default
 * body, so an implementation overrides only the events it needs.
 */
package net.elsaza.liverig.plugin.assets;

import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;
import net.elsaza.liverig.plugin.normalizer.NormalizerReprocessRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends AssetObserver, so one implementation also receives the asset save, delete and validation
 * callbacks.
 */
public interface AssetNormalizerObserver extends AssetObserver {
    /**
     * Method that observes the registration of a normalizer
     *
     * @param assetId  the id of asset
     * @param normalizer configuration to be used in normalization
     */
    default void normalizerSet(@NotNull String assetId, @Nullable NormalizerConfig normalizer) {
    }

    /**
     *  Method that observes the reprocessing of normalizers
     * @param assetId the id of the asset
     * @param request the reprocessing parameters
     */
    default void normalizerReprocess(@NotNull String assetId, @NotNull NormalizerReprocessRequest request) {
    }

    /**
     * Observe the normalization of a raw message
     *
     * @param assetId the id of the asset
     * @param asset the asset that is normalizing, may be null
     * @param eventType the event type being normalized, may be null
     */
    default void normalizing(@NotNull String assetId, @Nullable Asset asset, @Nullable String eventType) {
    }
}
