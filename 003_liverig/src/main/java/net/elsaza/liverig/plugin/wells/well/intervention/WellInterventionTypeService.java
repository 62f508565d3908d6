package net.elsaza.liverig.plugin.wells.well.intervention;

import com.google.common.base.Preconditions;

import net.elsaza.live.EntityContext;
import net.elsaza.live.SettingsRoot;
import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetRelation;
import net.elsaza.liverig.plugin.assets.AssetRelationObserver;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.BaseAssetType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The intervention asset type. Each intervention belongs to one rig-to-well relation tagged
 * "intervention" and takes that relation's id as its own, so an intervention can be saved only
 * under the id of such a relation, and it is deleted when its relation is deleted.
 */
public class WellInterventionTypeService extends BaseAssetType implements AssetRelationObserver {
    public static final String INTERVENTION = "intervention";
    private static final String INTERVENTIONS_SETTINGS_ROOT = "interventions";
    /**
     * Required by BaseAssetType, but never advanced: ids come from the relations.
     */
    private static final String NEXT_INTERVENTION_ID = "nextInterventionId";

    @NotNull
    private final AssetRelationService assetRelationService;

    public WellInterventionTypeService(EntityContext entityContext,
                                       SettingsRoot settings,
                                       @NotNull AssetRelationService assetRelationService) {
        super(entityContext,
                settings,
                INTERVENTIONS_SETTINGS_ROOT,
                NEXT_INTERVENTION_ID,
                INTERVENTION,
                WellIntervention.class,
                WellInterventionData.class,
                asset -> new WellInterventionData((WellIntervention) asset));
        this.assetRelationService = assetRelationService;
    }

    @NotNull
    @Override
    public String save(@NotNull Asset asset) {
        AssetRelation relation = asset.getId() != null ? relation(asset.getId()) : null;
        Preconditions.checkArgument(relation != null && INTERVENTION.equals(relation.getTag()),
                "No intervention relation with id %s", asset.getId());
        return super.save(asset);
    }

    @Nullable
    private AssetRelation relation(@NotNull String id) {
        try {
            return assetRelationService.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public void assetRelationDeleted(@NotNull AssetRelation model) {
        if (!INTERVENTION.equals(model.getTag()) || model.getId() == null)
            return;
        String id = model.getId().toString();
        if (get(id) != null)
            delete(id);
    }

    @NotNull
    @Override
    public String getViewPermission() {
        return "VIEW_WELLS";
    }

    @NotNull
    @Override
    public String getManagePermission() {
        return "MANAGE_WELLS";
    }
}
