/*
 * Lists the interventions of a well. getAsView returns null unless the rig, well and intervention
 * types are all registered and the well exists. Each relation from
 * getAssetRelationsByInterventionStatusByWell, called with a null status, becomes an Entry. The
 * Entry holds the intervention loaded under the relation's id, the relation's source id as the rig
 * id, and that rig's name when the rig is found. The resulting Interventions carries a permission
 * view built from the well alone.
 */
package net.elsaza.liverig.plugin.wells.well.views;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetPermissionView;
import net.elsaza.liverig.plugin.assets.AssetRelation;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.GetAsViewParameters;
import net.elsaza.liverig.plugin.wells.well.intervention.WellIntervention;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "intervention" view of a well: every intervention of the well, oldest first, each with the
 * rig that works it. Served on the web, checked against the well's perspective.
 */
public class WellInterventionListView extends CommonAssetTypeService<WellInterventionListView.Interventions> {
    public WellInterventionListView(@NotNull AssetService assetService, @NotNull AssetRelationService assetRelationService) {
        super(Interventions.class, assetService, assetRelationService);
    }

    @Nullable
    @Override
    public Interventions getAsView(@NotNull String idWell, @NotNull GetAsViewParameters parameters) {
        // Checking interventionAssetTypeService here also ensures the relation helper below has
        // its relation service and will not throw.
        if (rigAssetTypeService == null || interventionAssetTypeService == null || wellAssetTypeService == null)
            return null;

        Asset well = wellAssetTypeService.get(idWell);
        if (well == null)
            return null;

        Interventions data = new Interventions();
        data.setWellId(well.getId());
        for (AssetRelation relation : getAssetRelationsByInterventionStatusByWell(idWell, null)) {
            Entry entry = new Entry();
            // The loaded asset is cast to WellIntervention: an asset of another class throws
            // ClassCastException, and a missing one leaves the intervention null.
            entry.setIntervention((WellIntervention) interventionAssetTypeService.get(relation.getId().toString()));
            // The relation's source is the rig, as NewInterventionDataView saves it.
            entry.setRigId(relation.getSrcId());
            Asset rig = rigAssetTypeService.get(relation.getSrcId());
            // A rig that no longer exists keeps its id in the entry but leaves rigName null.
            if (rig != null)
                entry.setRigName(rig.getName());
            data.getInterventions().add(entry);
        }
        data.setPermissionView(new AssetPermissionView(well, "well", true));
        return data;
    }

    public static class Interventions extends BaseView {
        private String wellId;
        /**
         * Starts as an empty list, so getAsView can add to it directly and a well without
         * relations yields an empty list rather than null.
         */
        private List<Entry> interventions = new ArrayList<>();

        public String getWellId() {
            return wellId;
        }

        public void setWellId(String wellId) {
            this.wellId = wellId;
        }

        public List<Entry> getInterventions() {
            return interventions;
        }

        public void setInterventions(List<Entry> interventions) {
            this.interventions = interventions;
        }
    }

    /**
     * One row of the list: an intervention and the id and name of the rig on its relation.
     */
    public static class Entry {
        private String rigId;
        private String rigName;
        private WellIntervention intervention;

        public String getRigId() {
            return rigId;
        }

        public void setRigId(String rigId) {
            this.rigId = rigId;
        }

        public String getRigName() {
            return rigName;
        }

        public void setRigName(String rigName) {
            this.rigName = rigName;
        }

        public WellIntervention getIntervention() {
            return intervention;
        }

        public void setIntervention(WellIntervention intervention) {
            this.intervention = intervention;
        }
    }
}
