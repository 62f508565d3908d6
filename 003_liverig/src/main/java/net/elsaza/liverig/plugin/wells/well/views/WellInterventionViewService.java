/*
 * Builds the view of a single intervention. getAsView loads the intervention, then parses its id
 * into the int id of its relation. From the relation's destination it gets the well and from its
 * source the rig, and returns null whenever any of these is missing. It fills one
 * RigWellInterventionView.Intervention with the intervention's fields, the well's name,
 * description and sections from its "attributes" part, the well's hole_depth state, and the
 * intervention's "project", "drilling_sections" and "completionInfo" parts. The surrounding view
 * adds the rig's name, the normalizer event type from getEventType and the rig's measured_depth
 * state.
 */
package net.elsaza.liverig.plugin.wells.well.views;

import java.util.Collections;

import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetPermissionView;
import net.elsaza.liverig.plugin.assets.AssetRelation;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetStateService;
import net.elsaza.liverig.plugin.assets.GetAsViewParameters;
import net.elsaza.liverig.plugin.assets.StateEntry;
import net.elsaza.liverig.plugin.wells.well.WellAttributesView;
import net.elsaza.liverig.plugin.wells.well.attributes.Description;
import net.elsaza.liverig.plugin.wells.well.intervention.InterventionPartProject;
import net.elsaza.liverig.plugin.wells.well.intervention.WellIntervention;
import net.elsaza.liverig.plugin.wells.well.intervention.completion.CompletionInfo;
import net.elsaza.liverig.plugin.wells.well.intervention.drilling_sections.InterventionDrillingSectionsPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "wellInterventionView" of an intervention: a RigWellInterventionView holding that one
 * intervention with its well, and the rig's name, event type and measured depth. The type shown is
 * the intervention's own type. Permission needs both the well and the rig.
 */
public class WellInterventionViewService extends CommonAssetTypeService<RigWellInterventionView> {
    /**
     * Kept here because the parent class uses the AssetRelationService only to build its private
     * wrapper, and does not keep it.
     */
    private final AssetRelationService assetRelationService;

    public WellInterventionViewService(@NotNull AssetService assetService, @NotNull AssetRelationService assetRelationService) {
        super(RigWellInterventionView.class, assetService, assetRelationService);
        this.assetRelationService = assetRelationService;
    }

    @Nullable
    @Override
    public RigWellInterventionView getAsView(@NotNull String id, @NotNull GetAsViewParameters parameters) {
        // Null unless all three type services were registered when this service was built.
        if (rigAssetTypeService == null || interventionAssetTypeService == null || wellAssetTypeService == null)
            return null;

        Asset asset = interventionAssetTypeService.get(id);
        // A missing asset, or one that is not a WellIntervention, gives null before the id is
        // parsed. Integer.parseInt throws NumberFormatException for an id that is not a decimal
        // int.
        if (!(asset instanceof WellIntervention))
            return null;
        WellIntervention wellIntervention = (WellIntervention) asset;

        // The intervention id is the id of its rig-to-well relation.
        AssetRelation relation = assetRelationService.get(Integer.parseInt(id));
        // With no relation, well and rig cannot be resolved, so no view is returned.
        if (relation == null)
            return null;
        // Destination is the well and source is the rig, following the direction
        // NewInterventionDataView saves.
        Asset well = wellAssetTypeService.get(relation.getDstId());
        Asset rig = rigAssetTypeService.get(relation.getSrcId());
        if (well == null || rig == null)
            return null;

        RigWellInterventionView.Intervention intervention = new RigWellInterventionView.Intervention();
        intervention.setInterventionId(wellIntervention.getId());
        intervention.setBegin(wellIntervention.getBegin());
        intervention.setEnd(wellIntervention.getEnd());
        intervention.setStatus(wellIntervention.getStatus());
        intervention.setType(wellIntervention.getType());
        intervention.setGoal(wellIntervention.getGoal());
        intervention.setLetDown(wellIntervention.getLetDown());
        intervention.setResponsible(wellIntervention.getResponsible());
        intervention.setRotaryTable(wellIntervention.getRotaryTable());

        intervention.setWellId(well.getId());
        intervention.setWellName(well.getName());
        // The part is cast to WellAttributesView. When the well has no "attributes" part, the
        // description and sections stay null.
        WellAttributesView wellAttributesView = (WellAttributesView) wellAssetTypeService.getPart(well.getId(), "attributes");
        if (wellAttributesView != null) {
            intervention.setWellDescription((Description) wellAttributesView.getDescription());
            intervention.setSections(wellAttributesView.getSections());
        }
        // The state's data is cast to Double, so the state must hold a Double or null. The unit is
        // copied alongside it.
        StateEntry holeDepth = AssetStateService.Helper.getState(wellAssetTypeService, well.getId(), "hole_depth", null);
        if (holeDepth != null) {
            intervention.setHoleDepth((Double) holeDepth.getData());
            intervention.setHoleDepthUom(holeDepth.getUom());
        }

        // Each part is looked up by name and cast to its class, and any part that does not exist
        // is left null on the view.
        intervention.setProject((InterventionPartProject) interventionAssetTypeService.getPart(id, "project"));
        intervention.setPart((InterventionDrillingSectionsPart) interventionAssetTypeService.getPart(id, "drilling_sections"));
        intervention.setCompletionInfo((CompletionInfo) interventionAssetTypeService.getPart(id, "completionInfo"));

        RigWellInterventionView data = new RigWellInterventionView();
        data.setRigName(rig.getName());
        // The event type comes from the rig's normalizer, not the well's, and is null when the rig
        // has none.
        data.setEventType(getEventType(rigAssetTypeService, rig.getId()));
        StateEntry measuredDepth = AssetStateService.Helper.getState(rigAssetTypeService, rig.getId(), "measured_depth", null);
        if (measuredDepth != null) {
            data.setMeasuredDepth((Double) measuredDepth.getData());
            data.setMeasuredDepthUom(measuredDepth.getUom());
        }
        // singletonList is immutable, so later code cannot add more interventions to this view.
        data.setInterventions(Collections.singletonList(intervention));

        // Unlike the list view, the well entry is built without the boolean flag, and the rig is
        // added as a second entry.
        AssetPermissionView permissionView = new AssetPermissionView(well, "well");
        permissionView.add(rig, "rig");
        data.setPermissionView(permissionView);
        return data;
    }
}
