/*
 * Finds the rig-well relations of interventions and filters them using the WellIntervention asset
 * each one points to. Relations come from the relation service by rig as source or by well as
 * destination. Each relation id is looked up as an intervention asset, and entries that are not
 * WellIntervention are dropped. Dated queries keep only interventions whose begin and end days
 * cover the whole requested range in the given timezone, filter by optional status and sort by
 * relation id, highest first. Undated queries filter by status only and sort by intervention
 * begin, earliest first.
 */
package net.elsaza.liverig.plugin.wells.well.intervention;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.elsaza.liverig.plugin.assets.AssetRelation;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RigWellInterventionRelationService {

    @NotNull
    private final AssetRelationService assetRelationService;
    @NotNull
    private final AssetTypeService interventionAssetTypeService;

    public RigWellInterventionRelationService(@NotNull AssetRelationService assetRelationService,
                                              @NotNull AssetTypeService interventionAssetTypeService) {
        this.assetRelationService = assetRelationService;
        this.interventionAssetTypeService = interventionAssetTypeService;
    }

    @NotNull
    public List<AssetRelation> getAssetRelationsByRig(@NotNull String idRig, long begin, long end,
                                                      @Nullable String status, @NotNull String timezone) {
        // begin and end go to the relation service and are also applied below as a day-coverage
        // check.
        Collection<AssetRelation> relations = assetRelationService.getBySrc("rig", idRig, "intervention", "well", begin, end);
        return getAssetRelations(relations, begin, end, status, timezone);
    }

    @NotNull
    public List<AssetRelation> getAssetRelationsByWell(@NotNull String idWell, long begin, long end,
                                                       @Nullable String status, @NotNull String timezone) {
        Collection<AssetRelation> relations = assetRelationService.getByDst("well", idWell, "intervention", "rig", begin, end);
        return getAssetRelations(relations, begin, end, status, timezone);
    }

    @NotNull
    private List<AssetRelation> getAssetRelations(@NotNull Collection<AssetRelation> relations, long begin, long end,
                                                  @Nullable String status, @NotNull String timezone) {

        // begin and end are epoch milliseconds reduced to calendar days in the timezone; an
        // unknown zone id makes ZoneId.of throw.
        LocalDate beginTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(begin), ZoneId.of(timezone)).toLocalDate();
        LocalDate endTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(end), ZoneId.of(timezone)).toLocalDate();

        return relations.stream()
                .map(relation -> new AbstractMap.SimpleImmutableEntry<>(relation, interventionAssetTypeService.get(String.valueOf(relation.getId()))))
                .filter(entry -> entry.getValue() instanceof WellIntervention)
                .filter(entry -> verifyDates((((WellIntervention) entry.getValue()).getBegin()),
                        (((WellIntervention) entry.getValue()).getEnd()), beginTime, endTime, timezone))
                .filter(entry -> status == null || status.equals(((WellIntervention) entry.getValue()).getStatus()))
                .map(Map.Entry::getKey)
                .sorted(Comparator.comparingInt(AssetRelation::getId).reversed())
                .collect(Collectors.toList());
    }

    @NotNull
    private List<AssetRelation> getAssetRelationsByRig(@NotNull String idRig, @Nullable String status) {
        Collection<AssetRelation> relations = assetRelationService.getBySrc("rig", idRig, "intervention", "well");
        return getAssetRelations(relations, status);
    }

    @NotNull
    private List<AssetRelation> getAssetRelationsByWell(@NotNull String idWell, @Nullable String status) {
        Collection<AssetRelation> relations = assetRelationService.getByDst("well", idWell, "intervention", "rig");
        return getAssetRelations(relations, status);
    }

    @NotNull
    private List<AssetRelation> getAssetRelations(@NotNull Collection<AssetRelation> relations, @Nullable String status) {
        return relations.stream()
                .map(relation -> new AbstractMap.SimpleImmutableEntry<>(relation, interventionAssetTypeService.get(String.valueOf(relation.getId()))))
                .filter(entry -> entry.getValue() instanceof WellIntervention)
                .filter(entry -> status == null || status.equals(((WellIntervention) entry.getValue()).getStatus()))
                .sorted(Comparator.comparing(entry -> ((WellIntervention) entry.getValue()).getBegin()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Both ends are inclusive. An intervention from day 3 to day 10 passes for range day 5 to day
     * 7, and for day 3 to day 10. It fails for day 9 to day 11 because day 10 is before day 11.
     */
    private boolean verifyDates(long interventionBegin, long interventionEnd, @NotNull LocalDate beginTime,
                                @NotNull LocalDate endTime, @NotNull String timezone) {
        LocalDate interventionBeginTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(interventionBegin), ZoneId.of(timezone)).toLocalDate();
        LocalDate interventionEndTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(interventionEnd), ZoneId.of(timezone)).toLocalDate();
        return (interventionBeginTime.isBefore(beginTime) || interventionBeginTime.isEqual(beginTime))
                && (interventionEndTime.isAfter(endTime) || interventionEndTime.isEqual(endTime));
    }

    @Nullable
    public AssetRelation getAssetRelationByActiveInterventionByRig(@NotNull String idRig, long begin, long end, @NotNull String timezone) {
        return getAssetRelationsByRig(idRig, begin, end, "active", timezone).stream().findFirst().orElse(null);
    }

    @Nullable
    public AssetRelation getAssetRelationByActiveInterventionByWell(@NotNull String idWell, long begin, long end, @NotNull String timezone) {
        return getAssetRelationsByWell(idWell, begin, end, "active", timezone).stream().findFirst().orElse(null);
    }

    @NotNull
    public List<AssetRelation> getAssetRelationsByInterventionStatusByRig(@NotNull String idRig, @Nullable String status) {
        return getAssetRelationsByRig(idRig, status);
    }

    @NotNull
    public List<AssetRelation> getAssetRelationsByInterventionStatusByWell(@NotNull String idWell, @Nullable String status) {
        return getAssetRelationsByWell(idWell, status);
    }
}
