/*
 * Builds a RigWellSectionView that pairs a well with the rig of its active intervention and picks
 * the well section reaching a requested measured depth. The two nested services start from
 * opposite ends of the same intervention relation, whose source is the rig and whose destination
 * is the well. FromWell loads the well and treats the rig as optional, while FromRig loads the rig
 * and needs an active relation to reach the well. Both check the required params and the inherited
 * asset-type services, then hand the assets to the shared static getData.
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
import net.elsaza.liverig.plugin.wells.well.attributes.Sections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * From well (and their view), based in an active intervention, get rig and well info
 * From rig (and their view), based in an active intervention, get rig and well info
 */
public abstract class RigWellSectionViewService extends CommonAssetTypeService<RigWellSectionView> implements AssetTypeViewService<RigWellSectionView> {
    /**
     * Being private, only the nested FromWell and FromRig classes can extend this, and each is
     * bound to RigWellSectionView.
     */
    private RigWellSectionViewService(@NotNull AssetService assetService, @NotNull AssetRelationService assetRelationService) {
        super(RigWellSectionView.class, assetService, assetRelationService);
    }

    /**
     * Shared by both subclasses; rig may be null, in which case the view simply has no rig name.
     */
    @Nullable
    private static RigWellSectionView getData(@NotNull AssetTypeService wellAssetTypeService,
                                              @NotNull Asset well,
                                              @Nullable Asset rig,
                                              @NotNull Double measuredDepth,
                                              @Nullable String eventType) {
        RigWellSectionView data = new RigWellSectionView();

        if(rig != null) {
            data.setRigName(rig.getName());
        }

        data.setWellName(well.getName());
        data.setEventType(eventType);

        // The "attributes" part is cast directly to WellAttributesView, so a part of any other
        // type would raise ClassCastException.
        WellAttributesView wellAttributesView = (WellAttributesView) wellAssetTypeService.getPart(well.getId(), "attributes");

        if(wellAttributesView != null && wellAttributesView.getSections() != null) {
            // Takes the first section in list order whose final_md is at least the depth: with
            // sections ending at 500 and 1200 and a depth of 800, the 1200 section is chosen; a
            // depth past every final_md leaves the section null.
            Sections.Section section = wellAttributesView
                    .getSections()
                    .getSections()
                    .stream()
                    .filter(s -> s.getFinal_md() >= measuredDepth)
                    .findFirst()
                    .orElse(null);

            data.setSection(section);
        }

        // Only the well is listed, so a caller's permission check covers the well and not the rig.
        AssetPermissionView permissionView = new AssetPermissionView("well");
        permissionView.add(well, "well");
        data.setPermissionView(permissionView);

        return data;
    }

    public static class FromWell extends RigWellSectionViewService {
        public FromWell(@NotNull AssetService assetService, @NotNull AssetRelationService assetRelationService) {
            super(assetService, assetRelationService);
        }

        @Override
        @Nullable
        public RigWellSectionView getAsView(@NotNull String idWell, long begin, long end, @NotNull Map<String, ?> params) {
            Double measuredDepth = MapUtils.getDouble(params, "measuredDepth");

            // Both measuredDepth and timezone are required, and a missing one yields null rather
            // than an error.
            if(measuredDepth == null) return null;

            String timezone = MapUtils.getString(params, "timezone");

            if(Strings.isNullOrEmpty(timezone)) return null;

            // The rig service is not required here; without it, or without an active relation, the
            // view is built with no rig.
            if(interventionAssetTypeService == null || wellAssetTypeService == null) return null;

            Asset well = wellAssetTypeService.get(idWell);

            if(well == null) return null;

            // The relation's source id is the rig; the well is its destination.
            AssetRelation relation = getAssetRelationByActiveInterventionByWell(idWell, begin, end, timezone);
            Asset rig = rigAssetTypeService != null && relation != null
                        ? rigAssetTypeService.get(relation.getSrcId())
                        : null;

            // From a well, the event type is read from the well asset.
            String eventType = getEventType(wellAssetTypeService, well.getId());

            return getData(wellAssetTypeService, well, rig, measuredDepth, eventType);
        }
    }

    public static class FromRig extends RigWellSectionViewService {
        public FromRig(@NotNull AssetService assetService, @NotNull AssetRelationService assetRelationService) {
            super(assetService, assetRelationService);
        }

        @Override
        @Nullable
        public RigWellSectionView getAsView(@NotNull String idRig, long begin, long end, @NotNull Map<String, ?> params) {
            Double measuredDepth = MapUtils.getDouble(params, "measuredDepth");

            if(measuredDepth == null) return null;

            String timezone = MapUtils.getString(params, "timezone");

            if(Strings.isNullOrEmpty(timezone)) return null;

            // Unlike FromWell, every service is needed, since the rig, the intervention and the
            // well must all be resolved.
            if(rigAssetTypeService == null || interventionAssetTypeService == null || wellAssetTypeService == null) return null;

            Asset rig = rigAssetTypeService.get(idRig);

            if(rig == null) return null;

            AssetRelation relation = getAssetRelationByActiveInterventionByRig(idRig, begin, end, timezone);

            // Without an active intervention there is no way to reach a well, so the result is
            // null.
            if(relation == null) return null;

            Asset well = wellAssetTypeService.get(relation.getDstId());

            if(well == null) return null;

            // From a rig, the event type is read from the rig asset instead of the well.
            String eventType = getEventType(rigAssetTypeService, rig.getId());

            return getData(wellAssetTypeService, well, rig, measuredDepth, eventType);
        }
    }
}
