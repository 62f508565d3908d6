/*
 * Builds a RigWellInterventionView listing the interventions linked to a well or to a rig. Each
 * nested variant checks its inputs and picks intervention relations, either by time range when
 * given GetAsViewParameters.WithRange (using the timezone param) or else by the status param. It
 * then passes them to the shared getData. getData turns each relation into an Intervention entry
 * from the well at the relation's destination and the intervention asset stored under the
 * relation's id, and collects permissions for each resolved well. The inherited rig, intervention
 * and well type services must all be set.
 */
package net.elsaza.liverig.plugin.wells.well.views;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetPermissionView;
import net.elsaza.liverig.plugin.assets.AssetRelation;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetStateService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.AssetTypeViewService;
import net.elsaza.liverig.plugin.assets.GetAsViewParameters;
import net.elsaza.liverig.plugin.assets.StateEntry;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.util.MapUtils;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParametersTypeConfigService;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.interventions.InterventionTypeConfig;
import net.elsaza.liverig.plugin.wells.well.WellAttributesView;
import net.elsaza.liverig.plugin.wells.well.attributes.Description;
import net.elsaza.liverig.plugin.wells.well.intervention.InterventionPartProject;
import net.elsaza.liverig.plugin.wells.well.intervention.WellIntervention;
import net.elsaza.liverig.plugin.wells.well.intervention.completion.CompletionInfo;
import net.elsaza.liverig.plugin.wells.well.intervention.drilling_sections.InterventionDrillingSectionsPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RigWellInterventionViewService extends CommonAssetTypeService<RigWellInterventionView>
        implements AssetTypeViewService<RigWellInterventionView> {

    /**
     * Private, so only FromWell and FromRig can extend it.
     */
    private RigWellInterventionViewService(@NotNull AssetService assetService, @NotNull AssetRelationService assetRelationService) {
        super(RigWellInterventionView.class, assetService, assetRelationService);
    }

    public static class FromWell extends RigWellInterventionViewService {

        /**
         * Used by getData to turn an intervention's typeId into its configured name or type.
         */
        private ParametersTypeConfigService<?> interventionTypeConfigService;

        public FromWell(@NotNull AssetService assetService,
                        @NotNull AssetRelationService assetRelationService,
                        @NotNull ParametersTypeConfigService<?> interventionTypeConfigService) {
            super(assetService, assetRelationService);
            this.interventionTypeConfigService = interventionTypeConfigService;
        }

        @Nullable
        @Override
        public RigWellInterventionView getAsView(@NotNull String idWell, @NotNull GetAsViewParameters parameters) {
            Map<String, ?> params = parameters.getParams();
            if (params == null)
                return null;

            if (rigAssetTypeService == null || interventionAssetTypeService == null || wellAssetTypeService == null)
                return null;

            Asset well = wellAssetTypeService.get(idWell);
            if (well == null)
                return null;

            List<AssetRelation> relations;
            // A range request selects relations by its begin, end and the timezone; any other
            // parameters select them by the status param alone, with no time bounds.
            if (parameters instanceof GetAsViewParameters.WithRange) {
                String timezone = MapUtils.getString(params, "timezone");
                if (Strings.isNullOrEmpty(timezone))
                    return null;

                GetAsViewParameters.WithRange range = (GetAsViewParameters.WithRange) parameters;
                relations = getAssetRelationsByWell(idWell, range.getBegin(), range.getEnd(), timezone);
            } else {
                String status = MapUtils.getString(params, "status");
                if (Strings.isNullOrEmpty(status))
                    return null;

                relations = getAssetRelationsByInterventionStatusByWell(idWell, status);
            }

            String eventType = getEventType(wellAssetTypeService, well.getId());
            // No rig is passed, so the result has no rig name or measured depth even when the
            // interventions are on a rig.
            return getData(wellAssetTypeService, interventionAssetTypeService, rigAssetTypeService,
                    interventionTypeConfigService, relations, null, eventType);
        }
    }

    public static class FromRig extends RigWellInterventionViewService {

        private ParametersTypeConfigService<?> interventionTypeConfigService;

        public FromRig(@NotNull AssetService assetService,
                       @NotNull AssetRelationService assetRelationService,
                       @NotNull ParametersTypeConfigService<?> interventionTypeConfigService) {
            super(assetService, assetRelationService);
            this.interventionTypeConfigService = interventionTypeConfigService;
        }

        @Nullable
        @Override
        public RigWellInterventionView getAsView(@NotNull String idRig, @NotNull GetAsViewParameters parameters) {
            Map<String, ?> params = parameters.getParams();
            if (params == null)
                return null;

            if (rigAssetTypeService == null || interventionAssetTypeService == null || wellAssetTypeService == null)
                return null;

            Asset rig = rigAssetTypeService.get(idRig);
            if (rig == null)
                return null;

            List<AssetRelation> relations;
            if (parameters instanceof GetAsViewParameters.WithRange) {
                String timezone = MapUtils.getString(params, "timezone");
                if (Strings.isNullOrEmpty(timezone))
                    return null;

                GetAsViewParameters.WithRange range = (GetAsViewParameters.WithRange) parameters;
                relations = getAssetRelationsByRig(idRig, range.getBegin(), range.getEnd(), timezone);
            } else {
                String status = MapUtils.getString(params, "status");
                if (Strings.isNullOrEmpty(status))
                    return null;

                relations = getAssetRelationsByInterventionStatusByRig(idRig, status);
            }

            // The event type is read from the rig, and the rig is passed on so getData can fill
            // the rig name and measured depth.
            String eventType = getEventType(rigAssetTypeService, rig.getId());
            return getData(wellAssetTypeService, interventionAssetTypeService, rigAssetTypeService,
                    interventionTypeConfigService, relations, rig, eventType);
        }
    }

    /**
     * Always returns a view. A relation whose well or intervention asset cannot be found is
     * skipped entirely, and only intervention assets that are WellIntervention instances produce
     * entries.
     */
    @NotNull
    private static RigWellInterventionView getData(@NotNull AssetTypeService wellAssetTypeService,
                                                   @NotNull AssetTypeService interventionAssetTypeService,
                                                   @Nullable AssetTypeService rigAssetTypeService,
                                                   @NotNull ParametersTypeConfigService<?> interventionTypeConfigService,
                                                   @NotNull List<AssetRelation> relations,
                                                   @Nullable Asset rig,
                                                   @Nullable String eventType) {
        RigWellInterventionView data = new RigWellInterventionView();
        if (rig != null)
            data.setRigName(rig.getName());

        data.setEventType(eventType);

        // Starts empty and gains each resolved well. The loop adds the well even when its
        // intervention is not a WellIntervention, so permissions can cover wells that have no
        // listed entry.
        AssetPermissionView permissionView = new AssetPermissionView("well");
        // The list is created only when relations exist, which is also the only case in which the
        // loop below runs and adds to it; an empty relation list leaves interventions null.
        if (!relations.isEmpty()) {
            data.setInterventions(new ArrayList<>());
        }

        // Looked up once for all wells; if the well type has no state service, no entry gets a
        // hole depth.
        AssetStateService wellStateService = wellAssetTypeService.getPartService(AssetStateService.class);
        for (AssetRelation relation : relations) {
            Asset well = wellAssetTypeService.get(relation.getDstId());
            if (well == null)
                continue;

            // The intervention asset is stored under the relation's own id, so each relation maps
            // to at most one intervention.
            Asset assetIntervention = interventionAssetTypeService.get(relation.getId().toString());
            if (assetIntervention == null)
                continue;

            if (assetIntervention instanceof WellIntervention) {
                WellIntervention wellIntervention = (WellIntervention) assetIntervention;
                RigWellInterventionView.Intervention intervention = new RigWellInterventionView.Intervention();

                intervention.setInterventionId(wellIntervention.getId());
                intervention.setBegin(wellIntervention.getBegin());
                intervention.setEnd(wellIntervention.getEnd());

                intervention.setWellId(well.getId());
                WellAttributesView wellAttributesView = (WellAttributesView) wellAssetTypeService.getPart(well.getId(), "attributes");
                if (wellAttributesView != null) {
                    intervention.setWellDescription((Description) wellAttributesView.getDescription());
                    intervention.setSections(wellAttributesView.getSections());
                }

                // With no typeId, the intervention's own type is used. Otherwise the config's name
                // is used, falling back to its type when the name is empty: a config with name ""
                // and type "X" gives "X". A typeId with no config leaves the type null.
                String type = null;
                String typeId = wellIntervention.getTypeId();
                if (Strings.isNullOrEmpty(typeId)) {
                    type = wellIntervention.getType();
                } else {
                    InterventionTypeConfig parameterConfig = (InterventionTypeConfig) interventionTypeConfigService.get(typeId);
                    if (parameterConfig != null) {
                        String name = parameterConfig.getName();
                        type = !Strings.isNullOrEmpty(name) ? name : parameterConfig.getType();
                    }
                }

                intervention.setWellName(well.getName());

                intervention.setStatus(wellIntervention.getStatus());
                intervention.setType(type);
                intervention.setGoal(wellIntervention.getGoal());

                intervention.setLetDown(wellIntervention.getLetDown());
                intervention.setResponsible(wellIntervention.getResponsible());
                intervention.setRotaryTable(wellIntervention.getRotaryTable());

                //project
                InterventionPartProject interventionPartProject = (InterventionPartProject) interventionAssetTypeService.getPart(assetIntervention.getId(), "project");
                if (interventionPartProject != null) {
                    intervention.setProject(interventionPartProject);
                }

                //part
                InterventionDrillingSectionsPart sectionsPart = (InterventionDrillingSectionsPart) interventionAssetTypeService.getPart(intervention.getInterventionId(), "drilling_sections");
                if (sectionsPart != null) {
                    intervention.setPart(sectionsPart);
                }

                CompletionInfo completionInfo = (CompletionInfo) interventionAssetTypeService.getPart(assetIntervention.getId(), "completionInfo");
                if (completionInfo != null) {
                    intervention.setCompletionInfo(completionInfo);
                }

                // The intervention's own wellAttributes part, separate from the well's attributes
                // part read above.
                WellAttributesView wellAttributes = (WellAttributesView) interventionAssetTypeService.getPart(assetIntervention.getId(), "wellAttributes");
                if (wellAttributes != null) {
                    intervention.setWellAttributes(wellAttributes);
                }

                // Hole depth comes from the well's state, so each entry carries its own well's
                // depth; the stored data must be a Double.
                StateEntry holeDepthStateEntry = wellStateService == null ? null : wellStateService.getState(well.getId(), "hole_depth", null);
                if (holeDepthStateEntry != null) {
                    intervention.setHoleDepth((Double) holeDepthStateEntry.getData());
                    intervention.setHoleDepthUom(holeDepthStateEntry.getUom());
                }

                // The list exists here because this loop only runs when relations is non-empty.
                data.getInterventions().add(intervention);
            }

            permissionView.add(well, "well");
        }

        // Only FromRig supplies a rig, so measured depth is set only for rig-based views.
        if (rigAssetTypeService != null && rig != null) {
            StateEntry measuredDepthStateEntry = AssetStateService.Helper.getState(rigAssetTypeService, rig.getId(), "measured_depth", null);
            if (measuredDepthStateEntry != null) {
                data.setMeasuredDepth((Double) measuredDepthStateEntry.getData());
                data.setMeasuredDepthUom(measuredDepthStateEntry.getUom());
            }
        }
        data.setPermissionView(permissionView);

        return data;
    }
}
