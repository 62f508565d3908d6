/*
 * Keeps a well asset's name and the name inside its "attributes" part in step, in both directions.
 * Registered as an observer on the "well" type, assetSaved copies the asset name into the part's
 * Description, and partSet copies the Description name back onto the asset. Whenever a name
 * changes, the relations that point at the well are re-saved for interventions whose status is
 * "active". Because of the equality checks, a call where both names already match changes nothing.
 */
package net.elsaza.liverig.plugin.wells.well.attributes;

import java.util.Collection;
import java.util.Objects;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetPartObserver;
import net.elsaza.liverig.plugin.assets.AssetRelation;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.wells.well.Well;
import net.elsaza.liverig.plugin.wells.well.WellAttributesView;
import net.elsaza.liverig.plugin.wells.well.intervention.WellIntervention;

import org.jetbrains.annotations.NotNull;

public class WellAttributesUpdater implements AssetPartObserver {

    private final AssetTypeService wellTypeService;
    private final AssetRelationService assetRelationService;
    private final AssetTypeService interventionTypeService;

    /**
     * The well type service may be null, which makes both callbacks return at once, but a missing
     * intervention type makes requireNonNull throw, so construction and registration fail.
     */
    private WellAttributesUpdater(@NotNull AssetService assetService, @NotNull AssetRelationService assetRelationService) {
        this.wellTypeService = assetService.get("well");
        this.assetRelationService = assetRelationService;
        this.interventionTypeService = Objects.requireNonNull(assetService.get("intervention"));
    }

    public static void registerNewUpdater(@NotNull Live live, @NotNull AssetService assetService, AssetRelationService assetRelationService) throws Exception {
        assetService.registerObserver(live, "well", new WellAttributesUpdater(assetService, assetRelationService));
    }

    @Override
    public void assetSaved(@NotNull final Asset asset) {
        if (wellTypeService == null)
            return;
        WellAttributesView wellAttributesView = (WellAttributesView) wellTypeService.getPart(asset.getId(), "attributes");
        // A missing part or Description is replaced by a fresh one whose type is null, so it is
        // only compared and never written back by the branch below.
        if (wellAttributesView == null)
            wellAttributesView = new WellAttributesView();
        Description description = (Description) wellAttributesView.getDescription();
        if (description == null)
            description = new Description();
        // Acts only when the names differ; a Description with a null type is not written back, yet
        // the relations are still re-saved.
        if (!Objects.equals(description.getName(), asset.getName())) {
            if (description.getType() != null) {
                description.setName(asset.getName());
                wellAttributesView.setDescription(description);
                wellTypeService.setPart(asset.getId(), "attributes", wellAttributesView);
            }
            updateRelation(asset);
        }
    }

    public void partSet(@NotNull final String id, @NotNull final String part) {
        if (wellTypeService == null)
            return;
        if ("attributes".equals(part)) {
            Well well = (Well) wellTypeService.get(id);
            if (well == null) {
                return;
            }
            // Stays null when the part or its Description is missing, and in that case the well's
            // name is set to null below.
            String name = null;
            WellAttributesView wellAttributesView = (WellAttributesView) wellTypeService.getPart(id, "attributes");
            if (wellAttributesView != null) {
                Description description = (Description) wellAttributesView.getDescription();
                if (description != null) {
                    name = description.getName();
                }
            }
            if (!Objects.equals(name, well.getName())) {
                well.setName(name);
                wellTypeService.save(well);
                updateRelation(id);
            }
        }
    }

    private void updateRelation(@NotNull Asset asset) {
        updateRelation(asset.getId());
    }

    /**
     * Fetches relations whose destination is this well and looks up each relation's intervention
     * by the relation id. It re-saves only those relations whose intervention exists and has
     * status "active", and leaves the others untouched.
     */
    private void updateRelation(String id) {
        Collection<AssetRelation> relations = assetRelationService.getByDst("well", id, "intervention", "rig");
        for (AssetRelation relation : relations) {
            WellIntervention wellIntervention = (WellIntervention) interventionTypeService.get(relation.getId().toString());
            if (wellIntervention != null && "active".equals(wellIntervention.getStatus())) {
                assetRelationService.save(relation);
            }
        }
    }
}
