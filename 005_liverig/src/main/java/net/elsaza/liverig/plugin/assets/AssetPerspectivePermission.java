/*
 * Decides whether the logged-in user may view or manage assets, with each check reduced to a
 * perspective id plus an optional asset type. Admins and superusers pass at once. Other users need
 * the type's permission globally and, when the asset's perspective exists in the
 * EntityListService, that permission again for that perspective. Overloads taking assets, type
 * names, entries or whole views all end in the two (perspectiveId, AssetTypeService) methods, and
 * the view checks also accept manage permission.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import net.elsaza.live.Live;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.UserDef;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssetPerspectivePermission {

    private @NotNull
    final Live live;
    private @NotNull
    final EntityListService entityListService;
    private @NotNull
    final AssetService assetService;

    public AssetPerspectivePermission(@NotNull Live live,
                                      @NotNull EntityListService entityListService,
                                      @NotNull AssetService assetService) {
        this.live = live;
        this.entityListService = entityListService;
        this.assetService = assetService;
    }

    /**
     * A null id, or an id the EntityListService doesn't know, counts as no perspective, which the
     * checks treat as no per-perspective restriction.
     */
    private boolean perspectiveExists(@Nullable Integer perspectiveId, @NotNull EntityListService entityListService) {
        if (perspectiveId == null) return false;
        return entityListService.getPerspective(perspectiveId) != null;
    }

    /**
     * With a null user only the ADMIN permission counts; otherwise the superuser flag also grants
     * admin. A null logged user is never admin.
     */
    private boolean loggedUserIsAdmin(LoggedUser loggedUser) {
        UserDef user = loggedUser == null ? null : loggedUser.getUser();
        if (user == null) return loggedUser != null && loggedUser.hasAnyOf("ADMIN");
        return user.isSuperuser() || loggedUser.hasAnyOf("ADMIN");
    }

    @Nullable
    private String getViewPermission(@Nullable AssetTypeService assetTypeService) {
        if (assetTypeService == null) return null;
        return assetTypeService.getViewPermission();
    }

    private String getViewPermission(@Nullable String assetType) {
        // Resolves the type name through AssetService. A null name skips the lookup and gives
        // null.
        return getViewPermission(assetType != null ? assetService.get(assetType) : null);
    }

    @Nullable
    private String getManagePermission(@Nullable AssetTypeService assetTypeService) {
        if (assetTypeService == null) return null;
        return assetTypeService.getManagePermission();
    }

    private String getManagePermission(@Nullable String assetType) {
        return getManagePermission(assetType != null ? assetService.get(assetType) : null);
    }

    public boolean userCanManage(@Nullable Asset asset) {
        if (asset == null) return false;
        // The cast picks the AssetTypeService overload, since a bare null would be ambiguous with
        // the String one.
        return userCanManage(asset.getPerspectiveId(), (AssetTypeService) null);
    }

    public boolean userCanManage(@Nullable Integer perspectiveId) {
        return userCanManage(perspectiveId, (AssetTypeService) null);
    }

    public boolean userCanManage(@Nullable Asset asset, @Nullable String assetType) {
        if (asset == null) return false;
        return userCanManage(asset.getPerspectiveId(), assetType);
    }

    public boolean userCanManage(@Nullable Asset asset, @Nullable AssetTypeService assetTypeService) {
        if (asset == null) return false;
        return userCanManage(asset.getPerspectiveId(), assetTypeService);
    }

    public boolean userCanManage(@Nullable Integer perspectiveId, @Nullable String assetType) {
        AssetTypeService assetTypeService = assetType != null ? assetService.get(assetType) : null;
        return userCanManage(perspectiveId, assetTypeService);
    }

    public boolean userCanManage(@Nullable Integer perspectiveId, @Nullable AssetTypeService assetTypeService) {
        try {
            LoggedUser loggedUser = live.auth().getLoggedUser();
            if (loggedUserIsAdmin(loggedUser)) return true;
            String managePermission = getManagePermission(assetTypeService);
            // The checks run in order: global manage permission, then whether the perspective
            // exists, then manage permission scoped to that perspective. A null logged user
            // reaches hasAnyOf here, and the resulting exception is caught below.
            if (!loggedUser.hasAnyOf(managePermission)) return false;
            // For example, if perspective 7 is no longer known to the EntityListService and the
            // user holds the type's manage permission, this returns true without any perspective
            // check.
            if (!perspectiveExists(perspectiveId, entityListService)) return true;
            return loggedUser.hasAnyOf(perspectiveId, managePermission);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean userCanManage(@NotNull AssetPermissionView.PermissionEntry permissionEntry) {
        return userCanManage(permissionEntry.getPerspectiveId(), permissionEntry.getAssetType());
    }


    public boolean userCanManage(@Nullable AssetPermissionView permissionView) {
        if (permissionView == null) return false;
        Set<AssetPermissionView.PermissionEntry> permissionEntries = permissionView.getPermissions();
        if (permissionEntries == null) return false;
        // Every entry must pass. An empty set passes because allMatch on an empty stream is true,
        // while a null set fails above.
        return permissionEntries.stream().allMatch(this::userCanManage);
    }

    public boolean userCanView(@Nullable Asset asset) {
        if (asset == null) return false;
        return userCanView(asset.getPerspectiveId(), (AssetTypeService) null);
    }

    public boolean userCanView(@Nullable Integer perspectiveId) {
        return userCanView(perspectiveId, (AssetTypeService) null);
    }

    public boolean userCanView(@Nullable Asset asset, @Nullable String assetType) {
        if (asset == null) return false;
        return userCanView(asset.getPerspectiveId(), assetType);
    }

    public boolean userCanView(@Nullable Asset asset, @Nullable AssetTypeService assetTypeService) {
        if (asset == null) return false;
        return userCanView(asset.getPerspectiveId(), assetTypeService);
    }

    public boolean userCanView(@Nullable Integer perspectiveId, @Nullable String assetType) {
        AssetTypeService assetTypeService = assetType != null ? assetService.get(assetType) : null;
        return userCanView(perspectiveId, assetTypeService);
    }

    @NotNull
    public Collection<? extends Asset> filterByUserCanView(@NotNull Collection<? extends Asset> assets, @Nullable AssetTypeService assetTypeService) {
        try {
            LoggedUser loggedUser = live.auth().getLoggedUser();
            // Admins get back the same collection object, not a filtered copy.
            if (loggedUserIsAdmin(loggedUser)) return assets;
            String viewPermission = getViewPermission(assetTypeService);
            String managePermission = getManagePermission(assetTypeService);
            // Either the view or the manage permission is enough; a user with neither sees no
            // assets.
            if (!loggedUser.hasAnyOf(viewPermission, managePermission)) return Collections.emptySet();
            Set<Integer> perspectiveIds = assets.stream().map(Asset::getPerspectiveId).collect(Collectors.toSet());
            // each perspective is checked once; assets without an existing perspective stay visible
            Set<Integer> perspectiveIdHasView = perspectiveIds.stream().filter(
                    it -> !perspectiveExists(it, entityListService) || loggedUser.hasAnyOf(it, viewPermission, managePermission)
            ).collect(Collectors.toSet());
            // For example, take assets on perspectives 1, 1, 2 and null, where 2 is unknown to the
            // EntityListService and the user has no permission on 1: only the assets on 2 and null
            // are kept.
            return assets.stream().filter(it -> {
                Integer perspectiveId = it.getPerspectiveId();
                return perspectiveId == null || perspectiveIdHasView.contains(perspectiveId);
            }).collect(Collectors.toList());
        } catch (Exception e) {
            // A failure returns an empty set while success returns a list, so callers should rely
            // only on the Collection type.
            return Collections.emptySet();
        }
    }

    public boolean userCanView(@Nullable Integer perspectiveId, @Nullable AssetTypeService assetTypeService) {
        try {
            LoggedUser loggedUser = live.auth().getLoggedUser();
            if (loggedUserIsAdmin(loggedUser)) return true;
            String viewPermission = getViewPermission(assetTypeService);
            String managePermission = getManagePermission(assetTypeService);
            // Works like userCanManage but accepts either permission, both globally and at the
            // perspective level.
            if (!loggedUser.hasAnyOf(viewPermission, managePermission)) return false;
            if (!perspectiveExists(perspectiveId, entityListService)) return true;
            return loggedUser.hasAnyOf(perspectiveId, viewPermission, managePermission);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean userCanView(@NotNull AssetPermissionView.PermissionEntry permissionEntry) {
        return userCanView(permissionEntry.getPerspectiveId(), permissionEntry.getAssetType());
    }

    public boolean userCanView(@Nullable AssetPermissionView permissionView) {
        if (permissionView == null) return false;
        Set<AssetPermissionView.PermissionEntry> permissionEntries = permissionView.getPermissions();
        if (permissionEntries == null) return false;
        // Every entry must be viewable. An empty set passes, and a null view or null set fails.
        return permissionEntries.stream().allMatch(this::userCanView);
    }
}
