package net.elsaza.liverig.plugin.wells.well.intervention;

import net.elsaza.liverig.plugin.assets.AssetIdNotFound;
import net.elsaza.liverig.plugin.assets.AssetPermissionView;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.AssetTypeViewService;
import net.elsaza.liverig.plugin.assets.AssetViewException;
import net.elsaza.liverig.plugin.assets.GetAsViewParameters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "intervention" view of an intervention: the intervention itself, read, replaced as a whole,
 * or deleted together with its relation. Served on the web, checked against the intervention's own
 * perspective.
 */
public class WellInterventionTypeViewService implements AssetTypeViewService<WellIntervention> {
    @NotNull
    private final AssetTypeService interventionTypeService;
    @NotNull
    private final AssetRelationService assetRelationService;

    public WellInterventionTypeViewService(@NotNull AssetTypeService interventionTypeService,
                                           @NotNull AssetRelationService assetRelationService) {
        this.interventionTypeService = interventionTypeService;
        this.assetRelationService = assetRelationService;
    }

    @NotNull
    @Override
    public Class<WellIntervention> getViewClass() {
        return WellIntervention.class;
    }

    @Nullable
    @Override
    public WellIntervention getAsView(@NotNull String id, @NotNull GetAsViewParameters parameters) {
        return (WellIntervention) interventionTypeService.get(id);
    }

    /**
     * The id in the path wins over any id in the data, so the intervention stays on its relation.
     */
    @Nullable
    @Override
    public WellIntervention updateFromView(@NotNull String id, @NotNull WellIntervention data) throws AssetViewException {
        if (interventionTypeService.get(id) == null)
            throw new AssetIdNotFound("Intervention not found: " + id);
        data.setId(id);
        interventionTypeService.save(data);
        return (WellIntervention) interventionTypeService.get(id);
    }

    /**
     * Deletes the relation; WellInterventionTypeService then deletes the intervention.
     */
    @Override
    public void deleteFromView(@NotNull String id) throws AssetViewException {
        if (interventionTypeService.get(id) == null)
            throw new AssetIdNotFound("Intervention not found: " + id);
        assetRelationService.delete(Integer.parseInt(id));
    }

    @Nullable
    @Override
    public AssetPermissionView toPermissionView(@NotNull WellIntervention data) {
        return new AssetPermissionView(data, WellInterventionTypeService.INTERVENTION, true);
    }
}
