/*
 * Builds a RigWellView holding a well's identity, its attribute groups, the event type and the
 * name of the rig on its active intervention. FromWell loads the well by id and adds the rig only
 * when an active intervention relation and a rig service exist. FromRig loads the rig, follows the
 * active intervention relation to its destination well, and returns null when there is none. Both
 * rely on a timezone param and on asset-type services inherited from the base class, and both end
 * in the shared static getData.
 */
package net.elsaza.liverig.plugin.wells.well.views;

import java.util.Map;

import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetPermissionView;
import net.elsaza.liverig.plugin.assets.AssetRelation;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.AssetTypeViewService;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.util.MapUtils;
import net.elsaza.liverig.plugin.wells.well.WellAttributesView;
import net.elsaza.liverig.plugin.wells.well.attributes.Description;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * From well (and their view) get well (and their view), with the rig of an active intervention
 * From rig (and their view), based in an active intervention, get active well (and their view)
 */
public abstract class RigWellViewService extends CommonAssetTypeService<RigWellView> implements AssetTypeViewService<RigWellView> {
    /**
     * Private so that only the nested FromWell and FromRig classes can extend it; fixes the view
     * type to RigWellView.
     */
    private RigWellViewService(@NotNull AssetService assetService, @NotNull AssetRelationService assetRelationService) {
        super(RigWellView.class, assetService, assetRelationService);
    }

    /**
     * Always returns a view once given a well; missing attributes only leave the attribute fields
     * unset.
     */
    @NotNull
    private static RigWellView getData(@NotNull AssetTypeService wellAssetTypeService,
                                              @NotNull Asset well,
                                              @Nullable Asset rig,
                                              @Nullable String eventType) {
        RigWellView data = new RigWellView();

        if(rig != null) {
            data.setRigName(rig.getName());
        }

        data.setWellName(well.getName());
        data.setEventType(eventType);
        // The well id is copied here so callers can address the well later.
        data.setWellId(well.getId());

        WellAttributesView wellAttributesView = (WellAttributesView) wellAssetTypeService.getPart(well.getId(), "attributes");

        // When the "attributes" part is absent, the view carries just names, id, event type and
        // permissions.
        if(wellAttributesView != null) {
            // The description is cast to Description, so a different description type would fail
            // at runtime.
            data.setDescription((Description) wellAttributesView.getDescription());
            data.setPressures(wellAttributesView.getPressures());
            data.setLocation(wellAttributesView.getLocation());
            data.setTemperatures(wellAttributesView.getTemperatures());
            data.setTrajectories(wellAttributesView.getTrajectory());
            data.setSections(wellAttributesView.getSections());
            data.setLithology(wellAttributesView.getLithology());
        }

        // Permissions list the well only, so the rig does not affect visibility.
        AssetPermissionView permissionView = new AssetPermissionView("well");
        permissionView.add(well, "well");
        data.setPermissionView(permissionView);

        return data;
    }

    public static class FromWell extends RigWellViewService {
        public FromWell(@NotNull AssetService assetService, @NotNull AssetRelationService assetRelationService) {
            super(assetService, assetRelationService);
        }

        @Override
        @Nullable
        public RigWellView getAsView(@NotNull String idWell, long begin, long end, @NotNull Map<String, ?> params) {
            String timezone = MapUtils.getString(params, "timezone");

            // Timezone is the only required param here; it is passed on to the active-intervention
            // lookup.
            if (Strings.isNullOrEmpty(timezone)) return null;

            if (interventionAssetTypeService == null || wellAssetTypeService == null) return null;

            Asset well = wellAssetTypeService.get(idWell);

            if (well == null) return null;

            AssetRelation relation = getAssetRelationByActiveInterventionByWell(idWell, begin, end, timezone);
            // The relation's source id is the rig; if either the relation or the rig service is
            // missing, the view has no rig name.
            Asset rig = rigAssetTypeService != null && relation != null
                    ? rigAssetTypeService.get(relation.getSrcId())
                    : null;

            // Event type comes from the well when starting from a well.
            String eventType = getEventType(wellAssetTypeService, well.getId());

            return getData(wellAssetTypeService, well, rig, eventType);
        }
    }

    public static class FromRig extends RigWellViewService {
        public FromRig(@NotNull AssetService assetService, @NotNull AssetRelationService assetRelationService) {
            super(assetService, assetRelationService);
        }

        @Override
        @Nullable
        public RigWellView getAsView(@NotNull String idRig, long begin, long end, @NotNull Map<String, ?> params) {
            String timezone = MapUtils.getString(params, "timezone");

            if (Strings.isNullOrEmpty(timezone)) return null;

            if (rigAssetTypeService == null || interventionAssetTypeService == null || wellAssetTypeService == null) return null;

            Asset rig = rigAssetTypeService.get(idRig);

            if (rig == null) return null;

            AssetRelation relation = getAssetRelationByActiveInterventionByRig(idRig, begin, end, timezone);

            // No active intervention means no well can be found, so null is returned.
            if (relation == null) return null;

            Asset well = wellAssetTypeService.get(relation.getDstId());

            if (well == null) return null;

            // Event type comes from the rig when starting from a rig.
            String eventType = getEventType(rigAssetTypeService, rig.getId());

            return getData(wellAssetTypeService, well, rig, eventType);
        }
    }
}
