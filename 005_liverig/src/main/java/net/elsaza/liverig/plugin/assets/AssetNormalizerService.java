/*
 * Defines per-asset normalizer operations: reading and setting the normalizer configuration,
 * starting a reprocessing run, and reading the settings log. The defaults make an implementation
 * read-only and empty unless it overrides them: reads return null or an empty list, and writes
 * throw UnsupportedOperationException. The nested Helper finds the implementation as a part
 * service of an asset type and forwards to it, so callers need only the AssetTypeService.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.Collections;

import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;
import net.elsaza.liverig.plugin.normalizer.NormalizerReprocessRequest;
import net.elsaza.liverig.plugin.normalizer.NormalizerReprocessStatus;
import net.elsaza.liverig.plugin.settings.SettingLogData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manager of normalizers for an asset
 */
public interface AssetNormalizerService {

    /**
     * Get the normalizer used in an asset
     *
     * @param assetId the asset id
     * @return the normalizer or null if it doesn't exists
     */
    default @Nullable NormalizerConfig getNormalizer(@NotNull String assetId) {
        // By default every asset has no normalizer.
        return null;
    }

    /**
     * Update the normalizer used in an asset
     *
     * @param assetId  the asset id
     * @param settings the settings to be set
     */
    default void setNormalizer(@NotNull String assetId, @Nullable NormalizerConfig settings) {
        // Writes are refused by default rather than silently ignored, and the message names the
        // method so the caller can tell which operation is unsupported.
        throw new UnsupportedOperationException("setNormalizer");
    }

    /**
     * Reprocess data of an asset using its normalizer.
     *
     * @param assetId the asset id
     * @param request the reprocessing parameters
     * @return the reprocessing status
     */
    default @Nullable NormalizerReprocessStatus reprocessNormalizer(@NotNull String assetId,
                                                                    @NotNull NormalizerReprocessRequest request) {
        throw new UnsupportedOperationException("reprocessNormalizer");
    }

    /**
     * Logged normalizer used in an asset
     *
     * @param assetId  the asset id
     * @return the log
     */
    default @NotNull Collection<SettingLogData> normalizerLoggedSettings(@NotNull String assetId) {
        // Returns an empty list rather than null, so callers can iterate without a null check.
        return Collections.emptyList();
    }

    /**
     * Logged normalizer with the specified id
     *
     * @param assetId the asset id
     * @param settingsId the settings id
     * @return the log or null if it doesn't exists
     */
    default @Nullable NormalizerConfig loggedNormalizerById(@NotNull String assetId, @NotNull Integer settingsId) {
        return null;
    }


    /**
     * Static forwarding methods that look up the AssetNormalizerService part service of the given
     * asset type on every call and cache nothing.
     */
    class Helper {
        /**
         * The private constructor keeps Helper from being instantiated.
         */
        private Helper() {
        }

        public static @Nullable NormalizerConfig getNormalizer(@NotNull AssetTypeService assetTypeService,
                                                               @NotNull Asset asset) {
            return getNormalizer(assetTypeService, asset.getId());
        }

        public static @Nullable NormalizerConfig getNormalizer(@NotNull AssetTypeService assetTypeService,
                                                               int assetId) {
            // A numeric id becomes its decimal text, so asset 42 is looked up as "42".
            return getNormalizer(assetTypeService, String.valueOf(assetId));
        }

        public static @Nullable NormalizerConfig getNormalizer(@NotNull AssetTypeService assetTypeService,
                                                               @NotNull String assetId) {
            AssetNormalizerService normalizer = assetTypeService.getPartService(AssetNormalizerService.class);
            // An asset type without a normalizer part service reads as having no normalizer, the
            // same result as the interface default.
            return normalizer == null ? null : normalizer.getNormalizer(assetId);
        }

        public static void setNormalizer(@NotNull AssetTypeService assetTypeService, @NotNull String assetId,
                                         @Nullable NormalizerConfig settings) {
            AssetNormalizerService normalizer = assetTypeService.getPartService(AssetNormalizerService.class);
            // Unlike the reads, writes fail when the part service is missing, with the same
            // exception and message as the interface default.
            if (normalizer == null) throw new UnsupportedOperationException("setNormalizer");
            normalizer.setNormalizer(assetId, settings);
        }

        public static @Nullable NormalizerReprocessStatus reprocessNormalizer(
                @NotNull AssetTypeService assetTypeService, @NotNull String assetId,
                @NotNull NormalizerReprocessRequest request) {
            AssetNormalizerService normalizer = assetTypeService.getPartService(AssetNormalizerService.class);
            // As with setNormalizer, a missing part service raises UnsupportedOperationException.
            if (normalizer == null) throw new UnsupportedOperationException("reprocessNormalizer");
            return normalizer.reprocessNormalizer(assetId, request);
        }

        public static @NotNull Collection<SettingLogData> normalizerLoggedSettings(@NotNull AssetTypeService assetTypeService, @NotNull String assetId) {
            AssetNormalizerService normalizer = assetTypeService.getPartService(AssetNormalizerService.class);
            // Falls back to an empty list, matching the interface default.
            return normalizer == null ? Collections.emptyList() : normalizer.normalizerLoggedSettings(assetId);
        }

        public static @Nullable NormalizerConfig loggedNormalizerById(@NotNull AssetTypeService assetTypeService, @NotNull String assetId, @NotNull Integer settingsId) {
            AssetNormalizerService normalizer = assetTypeService.getPartService(AssetNormalizerService.class);
            // A missing part service and a missing log entry both give null, so the caller can't
            // tell them apart.
            return normalizer == null ? null : normalizer.loggedNormalizerById(assetId, settingsId);
        }
    }
}
