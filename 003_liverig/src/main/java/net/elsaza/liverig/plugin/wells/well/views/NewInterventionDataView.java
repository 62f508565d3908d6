/*
 * Creates an intervention from a NewInterventionData in two saves. createFromView checks that the
 * intervention type is registered and that the well and the rig exist. When a typeId is given, it
 * resolves that id to an InterventionTypeConfig. It then saves a rig-to-well relation, takes the
 * int id returned by that save as the intervention's id, copies the request fields onto a
 * WellIntervention and saves it through the intervention type service. toPermissionView loads the
 * same well and rig again and returns no permission view when either is missing. Both methods look
 * assets up through get, which looks up the asset type service on every call instead of caching
 * it.
 */
package net.elsaza.liverig.plugin.wells.well.views;

import com.google.common.base.Strings;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetIdNotFound;
import net.elsaza.liverig.plugin.assets.AssetPermissionView;
import net.elsaza.liverig.plugin.assets.AssetRelation;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.AssetTypeViewService;
import net.elsaza.liverig.plugin.assets.AssetViewException;
import net.elsaza.liverig.plugin.assets.AssetViewService;
import net.elsaza.liverig.plugin.assets.EntityListService;
import net.elsaza.liverig.plugin.assets.InvalidViewDataException;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParameterConfig;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParametersTypeConfigService;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.interventions.InterventionTypeConfig;
import net.elsaza.liverig.plugin.wells.well.intervention.WellIntervention;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "new_intervention" view of a well creates an intervention: a rig-to-well relation tagged
 * "intervention" and the intervention saved under the relation's id, in the well's perspective.
 * A typeId must name a configured intervention type, whose type is copied onto the intervention.
 * Creating needs manage permission on both the well and the rig.
 */
public class NewInterventionDataView implements AssetTypeViewService<NewInterventionDataView.NewInterventionData> {
    /**
     * Each of these names is used both to look up an asset type service and as a relation's source
     * type, destination type or tag.
     */
    private static final String WELL = "well";
    private static final String RIG = "rig";
    private static final String INTERVENTION = "intervention";

    @NotNull
    private final AssetService assetService;
    @NotNull
    private final ParametersTypeConfigService<?> interventionTypeConfigService;
    @NotNull
    private final AssetRelationService assetRelationService;

    /**
     * Only the asset, type-config and relation services are kept for createFromView and
     * toPermissionView.
     */
    public NewInterventionDataView(@NotNull Live live,
                                   @NotNull AssetService assetService,
                                   @NotNull AssetViewService assetViewService,
                                   @NotNull ParametersTypeConfigService<?> interventionTypeConfigService,
                                   @NotNull AssetRelationService assetRelationService,
                                   @NotNull EntityListService entityListService) {
        this.assetService = assetService;
        this.interventionTypeConfigService = interventionTypeConfigService;
        this.assetRelationService = assetRelationService;
    }

    @NotNull
    @Override
    public Class<NewInterventionData> getViewClass() {
        return NewInterventionData.class;
    }

    @NotNull
    @Override
    public String createFromView(@NotNull NewInterventionData data) throws AssetViewException {
        // The lookup happens on every call, so a type registered after construction is still found
        // here.
        AssetTypeService interventionTypeService = assetService.get(INTERVENTION);
        if (interventionTypeService == null)
            throw new AssetViewException("Intervention asset type not registered");
        // get returns null for a null id as well as for an unknown one. A request without wellId
        // therefore fails with "Well not found: null".
        Asset well = get(WELL, data.getWellId());
        if (well == null)
            throw new AssetIdNotFound("Well not found: " + data.getWellId());
        Asset rig = get(RIG, data.getRigId());
        if (rig == null)
            throw new AssetIdNotFound("Rig not found: " + data.getRigId());

        // The type stays null when typeId is null or "", and the intervention is then stored
        // without a type.
        String type = null;
        if (!Strings.isNullOrEmpty(data.getTypeId())) {
            ParameterConfig config = interventionTypeConfigService.get(data.getTypeId());
            // A null config also fails this instanceof test, so an unknown id and an id naming
            // another kind of config both raise InvalidViewDataException.
            if (!(config instanceof InterventionTypeConfig))
                throw new InvalidViewDataException("Unknown intervention type: " + data.getTypeId());
            type = ((InterventionTypeConfig) config).getType();
        }

        // The relation must be saved first, because its saved id becomes the intervention's id.
        // The rig is the source and the well is the destination.
        AssetRelation relation = assetRelationService.create();
        relation.setSrcType(RIG);
        relation.setSrcId(rig.getId());
        relation.setDstType(WELL);
        relation.setDstId(well.getId());
        relation.setTag(INTERVENTION);
        // For example, when this save returns 42, the intervention is stored with id "42".
        // WellInterventionViewService later parses that id back to find the relation.
        int relationId = assetRelationService.save(relation);

        WellIntervention intervention = new WellIntervention();
        intervention.setId(String.valueOf(relationId));
        intervention.setName(data.getName());
        // The intervention takes its perspective from the well, not from the rig.
        intervention.setPerspectiveId(well.getPerspectiveId());
        intervention.setStatus(data.getStatus());
        intervention.setBegin(data.getBegin());
        intervention.setEnd(data.getEnd());
        // emptyToNull stores an empty typeId as null, which matches the null type left by the
        // check above.
        intervention.setTypeId(Strings.emptyToNull(data.getTypeId()));
        intervention.setType(type);
        intervention.setGoal(data.getGoal());
        intervention.setResponsible(data.getResponsible());
        // letDown and rotaryTable are primitive doubles, so values missing from the request arrive
        // as 0.0.
        intervention.setLetDown(data.getLetDown());
        intervention.setRotaryTable(data.getRotaryTable());
        // The id returned is the one yielded by the intervention type service's save.
        return interventionTypeService.save(intervention);
    }

    @Nullable
    @Override
    public AssetPermissionView toPermissionView(@NotNull NewInterventionData data) {
        // The assets are fetched again here rather than shared with createFromView, so this check
        // can run on its own before the creation.
        Asset well = get(WELL, data.getWellId());
        Asset rig = get(RIG, data.getRigId());
        if (well == null || rig == null)
            return null;
        // The well is the first entry, with the extra true flag. The rig is added after it.
        AssetPermissionView permissionView = new AssetPermissionView(well, WELL, true);
        permissionView.add(rig, RIG);
        return permissionView;
    }

    @Nullable
    private Asset get(@NotNull String type, @Nullable String id) {
        AssetTypeService typeService = assetService.get(type);
        // Null when the type is not registered or the id is null, so callers need only one null
        // check.
        return typeService != null && id != null ? typeService.get(id) : null;
    }

    /**
     * What a new intervention is made of: the well, the rig and the intervention's own fields.
     */
    public static class NewInterventionData {
        private String wellId;
        private String rigId;
        private String name;
        private String status;
        /**
         * begin and end are primitive longs and default to 0 when they are not sent.
         */
        private long begin;
        private long end;
        private String typeId;
        private String goal;
        private String responsible;
        private double letDown;
        private double rotaryTable;

        public String getWellId() {
            return wellId;
        }

        public void setWellId(String wellId) {
            this.wellId = wellId;
        }

        public String getRigId() {
            return rigId;
        }

        public void setRigId(String rigId) {
            this.rigId = rigId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public long getBegin() {
            return begin;
        }

        public void setBegin(long begin) {
            this.begin = begin;
        }

        public long getEnd() {
            return end;
        }

        public void setEnd(long end) {
            this.end = end;
        }

        public String getTypeId() {
            return typeId;
        }

        public void setTypeId(String typeId) {
            this.typeId = typeId;
        }

        public String getGoal() {
            return goal;
        }

        public void setGoal(String goal) {
            this.goal = goal;
        }

        public String getResponsible() {
            return responsible;
        }

        public void setResponsible(String responsible) {
            this.responsible = responsible;
        }

        public double getLetDown() {
            return letDown;
        }

        public void setLetDown(double letDown) {
            this.letDown = letDown;
        }

        public double getRotaryTable() {
            return rotaryTable;
        }

        public void setRotaryTable(double rotaryTable) {
            this.rotaryTable = rotaryTable;
        }
    }
}
