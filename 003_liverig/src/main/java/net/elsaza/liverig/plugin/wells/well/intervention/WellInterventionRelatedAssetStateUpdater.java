package net.elsaza.liverig.plugin.wells.well.intervention;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.Function;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetObserver;
import net.elsaza.liverig.plugin.assets.AssetRelation;
import net.elsaza.liverig.plugin.assets.AssetRelationObserver;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetStateService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.StateEntry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes into the state of both ends of an intervention relation the name of the asset at the
 * other end of their active intervention: the source asset gets srcKey (a rig's "well_name"), the
 * destination asset dstKey (a well's "rig_name"), as an extra field, so that the asset's
 * normalized events carry it. With no active intervention the state is cleared. It runs whenever an intervention relation or an intervention is saved or deleted, so
 * re-saving the relation refreshes the names after a rename.
 */
public class WellInterventionRelatedAssetStateUpdater implements AssetObserver, AssetRelationObserver {
    private static final String ACTIVE = "active";
    private static final String SOURCE = "intervention";

    @NotNull
    private final AssetService assetService;
    @NotNull
    private final AssetRelationService assetRelationService;
    @NotNull
    private final String srcType;
    @NotNull
    private final String srcKey;
    @NotNull
    private final String dstType;
    @NotNull
    private final String dstKey;

    private WellInterventionRelatedAssetStateUpdater(@NotNull AssetService assetService,
                                                     @NotNull AssetRelationService assetRelationService,
                                                     @NotNull String srcType,
                                                     @NotNull String srcKey,
                                                     @NotNull String dstType,
                                                     @NotNull String dstKey) {
        this.assetService = assetService;
        this.assetRelationService = assetRelationService;
        this.srcType = srcType;
        this.srcKey = srcKey;
        this.dstType = dstType;
        this.dstKey = dstKey;
    }

    public static void registerNewUpdater(@NotNull Live live,
                                          @NotNull AssetService assetService,
                                          @NotNull AssetRelationService assetRelationService,
                                          @NotNull String srcType,
                                          @NotNull String srcKey,
                                          @NotNull String dstType,
                                          @NotNull String dstKey) throws Exception {
        WellInterventionRelatedAssetStateUpdater updater =
                new WellInterventionRelatedAssetStateUpdater(assetService, assetRelationService, srcType, srcKey, dstType, dstKey);
        assetRelationService.registerObserver(live, updater);
        assetService.registerObserver(live, WellInterventionTypeService.INTERVENTION, updater);
    }

    @Override
    public void assetRelationSaved(@NotNull AssetRelation model) {
        update(model);
    }

    @Override
    public void assetRelationDeleted(@NotNull AssetRelation model) {
        update(model);
    }

    @Override
    public void assetSaved(@NotNull Asset asset) {
        update(asset.getId());
    }

    /**
     * When the relation is deleted first, it is gone here and assetRelationDeleted does the work.
     */
    @Override
    public void assetDeleted(@NotNull String assetId) {
        update(assetId);
    }

    private void update(@NotNull String interventionId) {
        AssetRelation relation = assetRelationService.get(Integer.parseInt(interventionId));
        if (relation != null)
            update(relation);
    }

    private void update(@NotNull AssetRelation relation) {
        if (!WellInterventionTypeService.INTERVENTION.equals(relation.getTag())
                || !srcType.equals(relation.getSrcType()) || !dstType.equals(relation.getDstType()))
            return;
        AssetTypeService srcTypeService = assetService.get(srcType);
        AssetTypeService dstTypeService = assetService.get(dstType);
        AssetTypeService interventionTypeService = assetService.get(WellInterventionTypeService.INTERVENTION);
        if (srcTypeService == null || dstTypeService == null || interventionTypeService == null)
            return;

        String srcId = relation.getSrcId();
        String dstId = relation.getDstId();
        setState(srcTypeService, srcId, srcKey, activeName(interventionTypeService,
                assetRelationService.getBySrc(srcType, srcId, WellInterventionTypeService.INTERVENTION, dstType),
                AssetRelation::getDstId, dstTypeService));
        setState(dstTypeService, dstId, dstKey, activeName(interventionTypeService,
                assetRelationService.getByDst(dstType, dstId, WellInterventionTypeService.INTERVENTION, srcType),
                AssetRelation::getSrcId, srcTypeService));
    }

    /**
     * The name of the other end of the newest relation whose intervention is active, or null.
     */
    @Nullable
    private static String activeName(@NotNull AssetTypeService interventionTypeService,
                                      @NotNull Collection<AssetRelation> relations,
                                      @NotNull Function<AssetRelation, String> otherId,
                                      @NotNull AssetTypeService otherTypeService) {
        return relations.stream()
                .sorted(Comparator.comparing(AssetRelation::getId).reversed())
                .filter(relation -> {
                    Asset intervention = interventionTypeService.get(relation.getId().toString());
                    return intervention instanceof WellIntervention && ACTIVE.equals(((WellIntervention) intervention).getStatus());
                })
                .map(relation -> otherTypeService.get(otherId.apply(relation)))
                .filter(Objects::nonNull)
                .findFirst()
                .map(Asset::getName)
                .orElse(null);
    }

    private static void setState(@NotNull AssetTypeService typeService, @NotNull String id, @NotNull String key, @Nullable String name) {
        AssetStateService stateService = typeService.getPartService(AssetStateService.class);
        if (stateService == null)
            return;
        StateEntry entry = null;
        if (name != null) {
            entry = new StateEntry();
            entry.setData(name);
            entry.setSource(SOURCE);
            // Marked extra, so a normalizer of the asset puts the name on its events.
            entry.setExtra(true);
        }
        // Writing only on a change keeps observers of the state, such as the rig config cache,
        // from firing for nothing.
        if (!Objects.equals(stateService.getState(id, key, StateEntry.Level.AUTO), entry))
            stateService.setState(id, key, StateEntry.Level.AUTO, entry);
    }
}
