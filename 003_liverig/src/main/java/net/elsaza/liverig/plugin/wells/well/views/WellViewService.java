/*
 * Serves a well's WellView. Only the well type service is needed, so the view works even when rigs
 * or interventions are not registered. The well's "attributes" part supplies the attribute groups
 * when present. The permission view is built from the "well" type, and the well is then added to
 * it.
 */
package net.elsaza.liverig.plugin.wells.well.views;

import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetPermissionView;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.GetAsViewParameters;
import net.elsaza.liverig.plugin.wells.well.WellAttributesView;
import net.elsaza.liverig.plugin.wells.well.attributes.Description;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "wellView" of a well: the well with its attributes, whatever its interventions; permission is
 * taken from the well.
 */
public class WellViewService extends CommonAssetTypeService<WellView> {
    public WellViewService(@NotNull AssetService assetService, @NotNull AssetRelationService assetRelationService) {
        super(WellView.class, assetService, assetRelationService);
    }

    @Nullable
    @Override
    public WellView getAsView(@NotNull String idWell, @NotNull GetAsViewParameters parameters) {
        // Unlike the other views here, this one does not need the rig or intervention types.
        if (wellAssetTypeService == null)
            return null;

        Asset well = wellAssetTypeService.get(idWell);
        if (well == null)
            return null;

        WellView data = new WellView();
        data.setWellId(well.getId());
        data.setWellName(well.getName());

        // A missing attributes part leaves every attribute group null, while the id and name are
        // still set.
        WellAttributesView attributes = (WellAttributesView) wellAssetTypeService.getPart(well.getId(), "attributes");
        if (attributes != null) {
            data.setDescription((Description) attributes.getDescription());
            data.setPressures(attributes.getPressures());
            data.setLocation(attributes.getLocation());
            data.setTemperatures(attributes.getTemperatures());
            data.setTrajectories(attributes.getTrajectory());
            data.setSections(attributes.getSections());
            data.setLithology(attributes.getLithology());
        }

        // Built from the type name alone and then given the well, unlike the one-call well
        // constructor used in WellInterventionListView.
        AssetPermissionView permissionView = new AssetPermissionView("well");
        permissionView.add(well, "well");
        data.setPermissionView(permissionView);
        return data;
    }
}
