/*
 * Builds a RigView for either a well or a rig over a time range. Both nested variants find the
 * active intervention relation in [begin, end], using the timezone from params, to link the rig
 * and the well. They then read an event type and pass everything to the shared getData, which
 * reads the rig's attributes part and its hole_depth and measured_depth states. The inherited rig,
 * intervention and well type services must all be set. A missing or empty timezone makes either
 * variant return null before any lookup.
 */
package net.elsaza.liverig.plugin.wells.well.views;

import java.util.Map;

import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetPermissionView;
import net.elsaza.liverig.plugin.assets.AssetRelation;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetStateService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.AssetTypeViewService;
import net.elsaza.liverig.plugin.assets.StateEntry;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.util.MapUtils;
import net.elsaza.liverig.plugin.wells.rig.attributes.RigAttributesView;
import net.elsaza.liverig.plugin.wells.rig.attributes.RigDescription;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RigViewService extends CommonAssetTypeService<RigView>
        implements AssetTypeViewService<RigView> {
    /**
     * Private, so only the two nested variants can extend this class.
     */
    private RigViewService(@NotNull AssetService assetService, @NotNull AssetRelationService assetRelationService) {
        super(RigView.class, assetService, assetRelationService);
    }

    /**
     * Starts from a well id; the rig is the source end of the well's active intervention relation.
     */
    public static class FromWell extends RigViewService {
        public FromWell(@NotNull AssetService assetService, @NotNull AssetRelationService assetRelationService) {
            super(assetService, assetRelationService);
        }

        @Nullable
        @Override
        public RigView getAsView(@NotNull String idWell, long begin, long end, @NotNull Map<String, ?> params) {
            String timezone = MapUtils.getString(params, "timezone");
            if (Strings.isNullOrEmpty(timezone))
                return null;

            if (rigAssetTypeService == null || interventionAssetTypeService == null || wellAssetTypeService == null)
                return null;

            Asset well = wellAssetTypeService.get(idWell);
            if (well == null)
                return null;

            // Without an active intervention in the range there is no rig to show, so this variant
            // returns null rather than a view with an empty rig.
            AssetRelation relation = getAssetRelationByActiveInterventionByWell(idWell, begin, end, timezone);
            if (relation == null)
                return null;

            Asset rig = rigAssetTypeService.get(relation.getSrcId());
            if (rig == null)
                return null;

            // The event type is read from the well here, whereas FromRig reads it from the rig.
            String eventType = getEventType(wellAssetTypeService, well.getId());
            return getData(rigAssetTypeService, rig, well, eventType);
        }
    }

    /**
     * Starts from a rig id; the well is the destination end of the rig's active intervention
     * relation.
     */
    public static class FromRig extends RigViewService {
        public FromRig(@NotNull AssetService assetService, @NotNull AssetRelationService assetRelationService) {
            super(assetService, assetRelationService);
        }

        @Nullable
        @Override
        public RigView getAsView(@NotNull String idRig, long begin, long end, @NotNull Map<String, ?> params) {
            String timezone = MapUtils.getString(params, "timezone");
            if (Strings.isNullOrEmpty(timezone))
                return null;

            if (rigAssetTypeService == null || interventionAssetTypeService == null || wellAssetTypeService == null)
                return null;

            Asset rig = rigAssetTypeService.get(idRig);
            if (rig == null)
                return null;

            AssetRelation relation = getAssetRelationByActiveInterventionByRig(idRig, begin, end, timezone);
            // Unlike FromWell, a missing relation or missing well does not abort: the view is
            // still built, with the well name left null.
            Asset well = relation != null ? wellAssetTypeService.get(relation.getDstId()) : null;

            String eventType = getEventType(rigAssetTypeService, rig.getId());
            return getData(rigAssetTypeService, rig, well, eventType);
        }
    }

    /**
     * Fills a new RigView from the rig and never returns null. A null well leaves wellName unset,
     * and a missing attributes part or state entry leaves its fields null.
     */
    @NotNull
    private static RigView getData(@NotNull AssetTypeService rigAssetTypeService,
                                   @NotNull Asset rig,
                                   @Nullable Asset well,
                                   @Nullable String eventType) {
        RigView data = new RigView();
        data.setRigName(rig.getName());

        if (well != null)
            data.setWellName(well.getName());

        data.setEventType(eventType);

        RigAttributesView attributes = (RigAttributesView) rigAssetTypeService.getPart(rig.getId(), "attributes");
        if (attributes != null) {
            // The description is cast to RigDescription, so the rig's attributes part must carry
            // that subtype.
            data.setDescription((RigDescription) attributes.getDescription());
            data.setBOPInfo(attributes.getBOPInfo());
        }

        data.setRigId(rig.getId());
        // Both depths come from the rig's own state, not the well's, and the stored data must be a
        // Double for the casts below.
        StateEntry holeDepthStateEntry = AssetStateService.Helper.getState(rigAssetTypeService, rig.getId(), "hole_depth", null);
        StateEntry measuredDepthStateEntry = AssetStateService.Helper.getState(rigAssetTypeService, rig.getId(), "measured_depth", null);

        if (holeDepthStateEntry != null) {
            data.setHoleDepth((Double) holeDepthStateEntry.getData());
            data.setHoleDepthUom(holeDepthStateEntry.getUom());
        }

        if (measuredDepthStateEntry != null) {
            data.setMeasuredDepth((Double) measuredDepthStateEntry.getData());
            data.setMeasuredDepthUom(measuredDepthStateEntry.getUom());
        }

        // Permissions are tied to the rig alone, under the "rig" label, even when a well was
        // found.
        AssetPermissionView permissionView = new AssetPermissionView(rig, "rig");
        data.setPermissionView(permissionView);

        return data;
    }
}
