/*
 * Generic over the attribute view class T, so one implementation serves whichever asset type it is
 * built with. Each call looks up the type service by name, checks that the asset exists, then
 * reads or writes the "attributes" part and casts it to T.
 */
package net.elsaza.liverig.plugin.wells.well.views;

import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetIdNotFound;
import net.elsaza.liverig.plugin.assets.AssetPermissionView;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.AssetTypeViewService;
import net.elsaza.liverig.plugin.assets.AssetViewException;
import net.elsaza.liverig.plugin.assets.GetAsViewParameters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "attributes" view of an asset type: reads and replaces the asset's "attributes" part,
 * through the type so that part observers run. Served on the web; an asset id is checked against
 * the asset's perspective, the part data alone against the asset type's permissions.
 */
public class AttributesViewService<T extends AttributeView> implements AssetTypeViewService<T> {
    protected static final String ATTRIBUTES = "attributes";

    @NotNull
    private final Class<T> viewClass;
    @NotNull
    protected final AssetService assetService;
    @NotNull
    protected final AssetRelationService assetRelationService;
    @NotNull
    protected final String assetType;

    public AttributesViewService(@NotNull Class<T> viewClass,
                                 @NotNull AssetService assetService,
                                 @NotNull AssetRelationService assetRelationService,
                                 @NotNull String assetType) {
        this.viewClass = viewClass;
        this.assetService = assetService;
        this.assetRelationService = assetRelationService;
        this.assetType = assetType;
    }

    @NotNull
    @Override
    public Class<T> getViewClass() {
        return viewClass;
    }

    /**
     * Looked up on every call, not cached, so a type not registered at that moment gives null,
     * which each caller treats like a missing asset.
     */
    @Nullable
    protected AssetTypeService typeService() {
        return assetService.get(assetType);
    }

    @Nullable
    @Override
    public T getAsView(@NotNull String id, @NotNull GetAsViewParameters parameters) {
        AssetTypeService typeService = typeService();
        // An unknown type and an unknown id both give null, so the caller cannot tell them apart.
        if (typeService == null || typeService.get(id) == null)
            return null;
        // Class.cast passes null through and throws ClassCastException if the stored part is of
        // another class.
        return viewClass.cast(typeService.getPart(id, ATTRIBUTES));
    }

    @Nullable
    @Override
    public T updateFromView(@NotNull String id, @NotNull T data) throws AssetViewException {
        AssetTypeService typeService = typeService();
        // Unlike getAsView, a missing asset is an error here, so setPart is never reached for an
        // asset that does not exist.
        if (typeService == null || typeService.get(id) == null)
            throw new AssetIdNotFound("Asset not found: " + assetType + " " + id);
        typeService.setPart(id, ATTRIBUTES, data);
        // Returns the part read back after setPart rather than the given data, so the caller sees
        // what the type stored.
        return viewClass.cast(typeService.getPart(id, ATTRIBUTES));
    }

    @Nullable
    @Override
    public AssetPermissionView toPermissionView(@NotNull String id) {
        AssetTypeService typeService = typeService();
        // A missing type or asset gives null instead of a permission view.
        Asset asset = typeService != null ? typeService.get(id) : null;
        return asset != null ? new AssetPermissionView(asset, assetType, true) : null;
    }

    @Nullable
    @Override
    public AssetPermissionView toPermissionView(@NotNull T data) {
        // The part data carries no id, so no asset is looked up and only the type name decides.
        return new AssetPermissionView(assetType, true);
    }
}
