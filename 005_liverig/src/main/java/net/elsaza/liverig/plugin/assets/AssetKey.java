/*
 * Identifies an asset by type and id, with an optional display name. Two keys are equal when their
 * type and id match, whatever their names.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssetKey {
    @NotNull
    private final String assetType;
    @NotNull
    private final String assetId;
    @Nullable
    private final String assetName;

    public AssetKey(@NotNull String assetType, @NotNull String assetId) {
        this(assetType, assetId, null);
    }

    /**
     * The name is carried along for display only; it takes no part in equals or hashCode.
     */
    public AssetKey(@NotNull String assetType, @NotNull String assetId, @Nullable String assetName) {
        this.assetType = assetType;
        this.assetId = assetId;
        this.assetName = assetName;
    }

    @NotNull
    public String getAssetType() {
        return assetType;
    }

    @NotNull
    public String getAssetId() {
        return assetId;
    }

    @Nullable
    public String getAssetName() {
        return assetName;
    }

    /**
     * Type and id are compared without null checks because both are expected to be non-null;
     * assetName is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AssetKey assetKey = (AssetKey) o;
        return assetType.equals(assetKey.assetType)
                && assetId.equals(assetKey.assetId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(assetType, assetId);
    }
}
