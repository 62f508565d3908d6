/*
 * Describes a service that keeps one typed piece of extra data, a part, for each asset, keyed into
 * the asset type by its part key, with an optional text form and a settings log of past values.
 * Only the key, class, get and set must be implemented; the rest default to empty results.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import net.elsaza.live.LiveJson;
import net.elsaza.liverig.plugin.settings.SettingLogData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manager of extra data for an asset
 */
public interface AssetPartService<T> {

    /**
     * The part type to key it into the asset type as key
     *
     * @return the part type
     */
    @NotNull
    String getPartKey();

    /**
     * The class type of this part
     *
     * @return the part class
     */
    @NotNull
    Class<T> getPartClass();

    /**
     * Transforms a map into an object of this class
     *
     * @param data the map representing the part
     * @return the part
     */
    default @NotNull T toPart(@NotNull Map<String, ?> data) {
        // Converts the map into a LiveJson tree and reads that tree back as getPartClass(), so the
        // entries must match the shape LiveJson expects for that class.
        return LiveJson.fromJson(LiveJson.toJsonTree(data), getPartClass());
    }

    /**
     * Get the part serialized as text
     *
     * @param assetId the asset id
     * @return the part text or null if it doesn't exists
     */
    default @Nullable String getRawPart(@NotNull String assetId) {
        // Returns null by default, which callers can't tell apart from an asset with no part.
        return null;
    }

    /**
     * Get the part used in an asset
     *
     * @param assetId the asset id
     * @return the part or null if it doesn't exists
     */
    @Nullable T getPart(@NotNull String assetId);

    /**
     * Update the part used in an asset
     *
     * @param assetId the asset id
     * @param part    the part to be set
     */
    void setPart(@NotNull String assetId, @Nullable T part);

    /**
     * Settings log of the part used in an asset
     *
     * @param assetId the asset id
     * @return the log
     */
    default @NotNull Collection<SettingLogData> partLoggedSettings(@NotNull String assetId) {
        return Collections.emptyList();
    }

    /**
     * Logged part with the specified id
     *
     * @param assetId the asset id
     * @param settingsId the settings id
     * @return the log or null if it doesn't exists
     */
    default @Nullable T loggedPartById(@NotNull String assetId, @NotNull Integer settingsId) {
        // With the default there is no log, so every settings id gives null.
        return null;
    }
}
