/*
 * Keeps a rig asset's name in step with the name held in its "attributes" part, in both
 * directions. Asset load and save events run updatePart, which copies the asset name into the
 * part's description. A change to the "attributes" part runs partSet, which copies the description
 * name back onto the rig and saves it. Whenever either direction changes something, the rig's
 * relations to active interventions are saved again. The rig type service is looked up once at
 * construction; if it is null, every handler returns without doing anything.
 */
package net.elsaza.liverig.plugin.wells.rig.attributes;

import java.util.Collection;
import java.util.Objects;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetLoadedObserver;
import net.elsaza.liverig.plugin.assets.AssetPartObserver;
import net.elsaza.liverig.plugin.assets.AssetRelation;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.wells.rig.Rig;
import net.elsaza.liverig.plugin.wells.well.intervention.WellIntervention;

import org.jetbrains.annotations.NotNull;

public class RigAttributesUpdater implements AssetPartObserver, AssetLoadedObserver {

    private final AssetService assetService;
    private final AssetTypeService rigTypeService;
    private final AssetRelationService assetRelationService;

    /**
     * Private, so instances come only from registerNewUpdater. rigTypeService may be null, and
     * each handler checks that first.
     */
    private RigAttributesUpdater(@NotNull AssetService assetService,@NotNull AssetRelationService assetRelationService) {
        this.rigTypeService = assetService.get("rig");
        this.assetService = assetService;
        this.assetRelationService = assetRelationService;
    }

    /**
     * Registers a new instance as observer of the "rig" asset type. Any exception from
     * registration goes to the caller.
     */
    public static void registerNewUpdater(@NotNull Live live, @NotNull AssetService assetService, AssetRelationService assetRelationService) throws Exception {
        assetService.registerObserver(live, "rig", new RigAttributesUpdater(assetService, assetRelationService));
    }

    @Override
    public void assetLoaded(@NotNull Asset asset) {
        updatePart(asset);
    }

    @Override
    public void assetSaved(@NotNull Asset asset) {
        updatePart(asset);
    }

    public void partSet(@NotNull String id, @NotNull String part) {
        if (rigTypeService == null)
            return;
        if (!"attributes".equals(part))
            return;
        Rig rig = (Rig) rigTypeService.get(id);
        if (rig == null)
            return;

        // name stays null when the part or its description is missing, so in that case a rig with
        // a name has it set to null.
        String name = null;
        RigAttributesView rigAttributesView = (RigAttributesView) rigTypeService.getPart(id, "attributes");
        if (rigAttributesView != null) {
            RigDescription description = (RigDescription) rigAttributesView.getDescription();
            if (description != null)
                name = description.getName();
        }
        // Objects.equals counts two nulls as equal, so no save happens then. For example, a rig
        // named "A" whose description says "B" is renamed "B", saved, and its relations are saved
        // again. If that save calls back into updatePart, the names now match and nothing more is
        // written.
        if (!Objects.equals(name, rig.getName())) {
            rig.setName(name);
            rigTypeService.save(rig);
            updateRelation(id);
        }
    }

    private void updatePart(@NotNull Asset asset) {
        if (rigTypeService == null)
            return;

        // A missing part or description is replaced by a fresh one, so the name can be written
        // even when no part existed yet. The part is stored only when the name differs.
        RigAttributesView rigAttributesView = (RigAttributesView) rigTypeService.getPart(asset.getId(), "attributes");
        if (rigAttributesView == null)
            rigAttributesView = new RigAttributesView();
        RigDescription description = (RigDescription) rigAttributesView.getDescription();
        if (description == null)
            description = new RigDescription();
        if (!Objects.equals(description.getName(), asset.getName())) {
            description.setName(asset.getName());
            rigAttributesView.setDescription(description);
            rigTypeService.setPart(asset.getId(), "attributes", rigAttributesView);
            updateRelation(asset);
        }
    }

    private void updateRelation(@NotNull Asset asset) {
        updateRelation(asset.getId());
    }

    /**
     * Saves again, unchanged, each relation found for this rig whose intervention exists and has
     * status "active". Relations whose intervention is missing or has another status are skipped.
     * The intervention service is fetched on every call; if it is null, the whole step is skipped.
     */
    private void updateRelation(String id) {
        AssetTypeService interventionTypeService = assetService.get("intervention");
        if (interventionTypeService == null)
            return;

        Collection<AssetRelation> relations = assetRelationService.getBySrc("rig", id, "intervention", "well");
        for(AssetRelation relation : relations) {
            // The relation's own id, as a string, is used to look up the intervention.
            WellIntervention wellIntervention = (WellIntervention) interventionTypeService.get(relation.getId().toString());
            if(wellIntervention != null) {
                if ("active".equals(wellIntervention.getStatus())) {
                    assetRelationService.save(relation);
                }
            }
        }
    }

}
