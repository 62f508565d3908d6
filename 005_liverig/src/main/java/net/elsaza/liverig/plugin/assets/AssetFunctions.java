/*
 * Exposes two exported pipe functions over AssetService: one reads an asset's state value, the
 * other checks asset visibility for a user. asset_visible_to_user is the function that
 * AssetChangeNotifier's query filter calls. It checks the asset's perspective against the type's
 * view and manage permissions through a CachedUserVisibility built once per instance.
 */
package net.elsaza.liverig.plugin.assets;

import net.elsaza.live.EntityContext;
import net.elsaza.pipes.DoNotOptimize;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;

public class AssetFunctions {
    private final AssetService service;
    private final CachedUserVisibility cachedUserVisibility;

    public AssetFunctions(AssetService service, EntityContext context) {
        this.service = service;
        this.cachedUserVisibility = new CachedUserVisibility(context);
    }

    @Export
    @DoNotOptimize
    @Help(description = "getAssetState(assetType, assetId, assetKey)")
    public Object getAssetState(String assetType, String assetId, String assetKey) {
        // An unknown asset type yields null, as does a missing state entry.
        AssetTypeService assetTypeService = service.get(assetType);
        if (assetTypeService == null)
            return null;
        StateEntry state = AssetStateService.Helper.getState(assetTypeService, assetId, assetKey, null);
        return state != null ? state.getData() : null;
    }

    @Export
    @DoNotOptimize
    @Help(omit = true)
    public Boolean asset_visible_to_user(Double userId, String assetType, String assetId, Boolean allowMissingAsset) {
        // If the user, type or id is missing, no check is made and the asset counts as visible.
        if (userId == null || assetType == null || assetId == null)
            return true;
        AssetTypeService assetTypeService = service.get(assetType);
        if (assetTypeService == null) return false;
        Asset asset = assetTypeService.get(assetId);
        // A missing asset is visible only when allowMissingAsset is TRUE; the notifier's filter
        // sets it for delete events.
        if (asset == null) return Boolean.TRUE.equals(allowMissingAsset);
        // The user id arrives as a Double and is truncated by intValue, so 12.0 becomes 12. Either
        // the view permission or the manage permission on the asset's perspective is enough.
        return cachedUserVisibility.userCanViewPerspective(userId.intValue(), asset.getPerspectiveId(), assetTypeService.getViewPermission())
                || cachedUserVisibility.userCanViewPerspective(userId.intValue(), asset.getPerspectiveId(), assetTypeService.getManagePermission());
    }
}
