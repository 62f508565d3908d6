/*
 * Enforces the single-active rule from two triggers, an intervention save and an intervention
 * relation save. Both lead to finishOthers, which scans every intervention relation touching the
 * same source asset or the same destination asset. Each other intervention still active there is
 * re-saved as finished through the same type service.
 */
package net.elsaza.liverig.plugin.wells.well.intervention;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetObserver;
import net.elsaza.liverig.plugin.assets.AssetRelation;
import net.elsaza.liverig.plugin.assets.AssetRelationObserver;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps at most one active intervention per rig and per well: when an intervention is saved as
 * "active", or the relation of an active intervention is saved, every other active intervention of
 * the same rig or of the same well is saved as "finished".
 */
public class WellInterventionStatusUpdater implements AssetObserver, AssetRelationObserver {
    private static final String ACTIVE = "active";
    private static final String FINISHED = "finished";

    @NotNull
    private final AssetTypeService interventionTypeService;
    @NotNull
    private final AssetRelationService assetRelationService;

    public WellInterventionStatusUpdater(@NotNull AssetTypeService interventionTypeService,
                                         @NotNull AssetRelationService assetRelationService) {
        this.interventionTypeService = interventionTypeService;
        this.assetRelationService = assetRelationService;
    }

    @Override
    public void assetSaved(@NotNull Asset asset) {
        // Only saves that leave an intervention active matter; a save that sets it to finished,
        // like those finishOthers makes, stops here if it comes back to this observer.
        if (!(asset instanceof WellIntervention) || !ACTIVE.equals(((WellIntervention) asset).getStatus()))
            return;
        // The intervention id is the decimal id of its relation; a relation already gone gives
        // null and nothing is done.
        AssetRelation relation = assetRelationService.get(Integer.parseInt(asset.getId()));
        if (relation != null)
            finishOthers(relation);
    }

    @Override
    public void assetRelationSaved(@NotNull AssetRelation model) {
        if (!WellInterventionTypeService.INTERVENTION.equals(model.getTag()))
            return;
        // An intervention not yet saved under this relation's id gives null, which fails
        // instanceof, so a fresh relation finishes nothing until its intervention is saved active.
        Asset intervention = interventionTypeService.get(model.getId().toString());
        if (intervention instanceof WellIntervention && ACTIVE.equals(((WellIntervention) intervention).getStatus()))
            finishOthers(model);
    }

    private void finishOthers(@NotNull AssetRelation relation) {
        // Collects both ends. Example: relation 7 from rig R to well W2 becomes active while
        // relation 5 from R to W1 is active; 5 turns up in R's list and is saved as finished.
        List<AssetRelation> related = new ArrayList<>();
        related.addAll(assetRelationService.getBySrc(relation.getSrcType(), relation.getSrcId(), WellInterventionTypeService.INTERVENTION, relation.getDstType()));
        related.addAll(assetRelationService.getByDst(relation.getDstType(), relation.getDstId(), WellInterventionTypeService.INTERVENTION, relation.getSrcType()));
        for (AssetRelation other : related) {
            // Ids are objects, so Objects.equals compares their values; this skips the relation
            // being enforced, which both lists contain.
            if (Objects.equals(other.getId(), relation.getId()))
                continue;
            Asset asset = interventionTypeService.get(other.getId().toString());
            // Planned and finished interventions are left as they are; only active ones are
            // re-saved.
            if (asset instanceof WellIntervention && ACTIVE.equals(((WellIntervention) asset).getStatus())) {
                ((WellIntervention) asset).setStatus(FINISHED);
                interventionTypeService.save(asset);
            }
        }
    }
}
