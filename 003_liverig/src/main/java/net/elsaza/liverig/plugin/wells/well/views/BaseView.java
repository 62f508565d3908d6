package net.elsaza.liverig.plugin.wells.well.views;

import net.elsaza.liverig.plugin.assets.AssetPermissionView;

/**
 * Base of the views built by the CommonAssetTypeService subclasses: each view carries the
 * permission entries a user must pass to see it.
 */
public class BaseView {
    private AssetPermissionView permissionView;

    public AssetPermissionView getPermissionView() {
        return permissionView;
    }

    public void setPermissionView(AssetPermissionView permissionView) {
        this.permissionView = permissionView;
    }
}
