/*
 * Holds the set of perspective and asset-type pairs whose permissions an operation needs, plus a
 * web flag. The constructors and add overloads build entries from an asset's perspective id and an
 * optional asset type. AssetPerspectivePermission then requires the user to pass every entry.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssetPermissionView {
    /**
     * Created on the first add. It stays null after the no-argument constructor, and the
     * permission checks treat a null set as denied.
     */
    private Set<PermissionEntry> permissions;
    private boolean web;

    public AssetPermissionView() {
    }

    public AssetPermissionView(@NotNull Asset asset) {
        add(asset, null);
    }

    public AssetPermissionView(@NotNull Asset asset, @Nullable String assetType) {
        add(asset, assetType);
    }

    public AssetPermissionView(@NotNull Asset asset, boolean web) {
        this(asset, null, web);
    }

    public AssetPermissionView(@NotNull Asset asset, @Nullable String assetType, boolean web) {
        // Chains to the two-argument constructor first, so the entry exists before web is set.
        this(asset, assetType);
        this.web = web;
    }

    public AssetPermissionView(@Nullable String assetType, boolean web) {
        this(assetType);
        this.web = web;
    }

    public AssetPermissionView(@Nullable String assetType) {
        add(assetType);
    }

    public void add(String assetType) {
        // A type-only entry has a null perspective id, so it is checked against the asset type's
        // permissions alone.
        add(new PermissionEntry(null, assetType));
    }

    public void add(@NotNull Asset asset, @Nullable String assetType) {
        Integer perspectiveId = asset.getPerspectiveId();
        add(new PermissionEntry(perspectiveId, assetType));
    }

    public void add(@NotNull PermissionEntry permissionEntry) {
        // The LinkedHashSet keeps insertion order and drops any entry equal to one already
        // present, compared by perspective id and asset type.
        if (permissions == null) permissions = new LinkedHashSet<>();
        permissions.add(permissionEntry);
    }

    public void add(@NotNull Asset asset) {
        add(asset, null);
    }

    public Set<Integer> getPerspectiveIds() {
        if (permissions == null)
            return Collections.emptySet();
        // Builds a new set on each call and leaves out entries without a perspective id. For
        // entries (1,A), (1,B) and (null,A) it returns {1}.
        return permissions.stream()
                .map(PermissionEntry::getPerspectiveId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    public @Nullable Set<PermissionEntry> getPermissions() {
        // Returns the stored set itself, so changes made by the caller alter this view.
        return permissions;
    }

    public void setPermissions(@Nullable Set<PermissionEntry> permissions) {
        this.permissions = permissions;
    }

    public boolean isWeb() {
        return web;
    }

    public void setWeb(boolean web) {
        this.web = web;
    }

    public static class PermissionEntry {
        private final Integer perspectiveId;
        private final String assetType;

        public PermissionEntry(@Nullable Integer perspectiveId, @Nullable String assetType) {
            this.perspectiveId = perspectiveId;
            this.assetType = assetType;
        }

        public @Nullable Integer getPerspectiveId() {
            return perspectiveId;
        }

        public @Nullable String getAssetType() {
            return assetType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PermissionEntry that = (PermissionEntry) o;
            return Objects.equals(perspectiveId, that.perspectiveId) && Objects.equals(assetType, that.assetType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(perspectiveId, assetType);
        }
    }
}
