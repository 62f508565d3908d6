/*
 * Sends a depth event from one asset to the asset linked to it by an "intervention" relation that
 * is valid at the event's timestamp. RIG_TO_WELL treats the incoming id as the relation's source
 * and returns the destination id; WELL_TO_RIG treats it as the destination and returns the source
 * id. Only relations whose WellIntervention has status "active" count. getTargetId returns null
 * when no such relation exists, and the caller then drops the event.
 */
package net.elsaza.liverig.plugin.wells.depth;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import net.elsaza.liverig.plugin.assets.AssetRelation;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.wells.well.intervention.WellIntervention;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InterventionOutputStrategy implements OutputStrategy {
    private final AssetTypeService assetTypeService;
    private final AssetRelationService assetRelationService;
    /**
     * Looks up the WellIntervention for a relation, using the relation's id as a string.
     */
    private final AssetTypeService interventionTypeService;
    private final String srcType;
    private final String dstType;
    @NotNull
    private final Type type;

    InterventionOutputStrategy(AssetTypeService assetTypeService, AssetRelationService assetRelationService, AssetTypeService interventionTypeService, String srcType, String dstType, @NotNull Type type) {
        this.assetTypeService = assetTypeService;
        this.assetRelationService = assetRelationService;
        this.interventionTypeService = interventionTypeService;
        this.srcType = srcType;
        this.dstType = dstType;
        this.type = type;
    }

    @Override
    public @NotNull AssetTypeService getAssetTypeService() {
        return assetTypeService;
    }

    @Override
    public @Nullable String getTargetId(@NotNull String id, @NotNull Map<String, Object> event) {
        switch (type) {
            case RIG_TO_WELL:
                // The event's "timestamp" is cast to a number and truncated to a long, so the
                // relation lookup uses the event time.
                return getActiveIntervention(assetRelationService.getBySrc(
                        srcType,
                        id,
                        "intervention",
                        dstType,
                        net.elsaza.pipes.types.Type.NUMBER.cast(event.get("timestamp")).longValue()),
                        AssetRelation::getDstId);
            case WELL_TO_RIG:
                return getActiveIntervention(assetRelationService.getByDst(
                        srcType,
                        id,
                        "intervention",
                        dstType,
                        net.elsaza.pipes.types.Type.NUMBER.cast(event.get("timestamp")).longValue()),
                        AssetRelation::getSrcId);
            default:
                throw new IllegalArgumentException("Unknown type of Intervention");
        }
    }

    @Nullable
    private String getActiveIntervention(@NotNull Collection<AssetRelation> assetRelations, @NotNull Function<? super AssetRelation, String> getTargetId) {
        return assetRelations.stream()
                .filter(r -> {
                    WellIntervention wellIntervention = (WellIntervention) interventionTypeService.get(String.valueOf(r.getId()));
                    return (wellIntervention != null) && "active".equals(wellIntervention.getStatus());
                })
                .findFirst()
                .map(getTargetId)
                .orElse(null);

    }

    public enum Type {
        WELL_TO_RIG,
        RIG_TO_WELL
    }
}
