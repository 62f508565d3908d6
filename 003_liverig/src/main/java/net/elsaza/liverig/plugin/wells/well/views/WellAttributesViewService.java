/*
 * Guards updates of a well's attributes. updateFromView collects the section ids present in the
 * incoming Sections. It walks the intervention-tagged relations returned by getByDst for this
 * asset and loads each intervention's drilling-sections part. Any section id used there but absent
 * from the update is gathered, together with a label for its intervention. When something is
 * gathered, the update is rejected with one message listing all of it. Otherwise, or when the
 * sections are forced, the force flag is reset and the update goes on to
 * AttributesViewService.updateFromView.
 */
package net.elsaza.liverig.plugin.wells.well.views;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import com.google.common.base.Strings;

import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetRelation;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.AssetViewException;
import net.elsaza.liverig.plugin.assets.InvalidViewDataException;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParameterConfig;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParametersTypeConfigService;
import net.elsaza.liverig.plugin.wells.well.WellAttributesView;
import net.elsaza.liverig.plugin.wells.well.attributes.Sections;
import net.elsaza.liverig.plugin.wells.well.intervention.WellIntervention;
import net.elsaza.liverig.plugin.wells.well.intervention.drilling_sections.DrillingSection;
import net.elsaza.liverig.plugin.wells.well.intervention.drilling_sections.InterventionDrillingSectionsPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "attributes" view of a well. A well section that a drilling section of one of the well's
 * interventions still points at cannot be removed, unless the sections are sent with force; the
 * refusal names the interventions by their intervention type. Force is cleared before the part is
 * stored.
 */
public class WellAttributesViewService extends AttributesViewService<WellAttributesView> {
    /**
     * Used both as the asset type name and as the relation tag, as in NewInterventionDataView.
     */
    private static final String INTERVENTION = "intervention";

    @NotNull
    private final ParametersTypeConfigService<?> interventionTypeConfigService;

    public WellAttributesViewService(@NotNull AssetService assetService,
                                     @NotNull AssetRelationService assetRelationService,
                                     @NotNull ParametersTypeConfigService<?> interventionTypeConfigService,
                                     @NotNull String assetType) {
        // assetType is handed to the parent class and is then used as the relation destination
        // type in updateFromView.
        super(WellAttributesView.class, assetService, assetRelationService, assetType);
        this.interventionTypeConfigService = interventionTypeConfigService;
    }

    @Nullable
    @Override
    public WellAttributesView updateFromView(@NotNull String id, @NotNull WellAttributesView data) throws AssetViewException {
        Sections sections = data.getSections();
        // A null Sections cannot carry the force flag, so it is always checked. Since sectionIds
        // then yields an empty set, every section an intervention uses counts as removed.
        if (sections == null || !sections.isForced()) {
            // The TreeSet sorts the ids and drops repeats across interventions. If A uses {S2, S1}
            // and B uses {S1}, and neither is kept, the message lists [S1, S2].
            Set<String> missing = new TreeSet<>();
            // There is one label per intervention that loses a section, in the order the relations
            // are returned.
            List<String> interventions = new ArrayList<>();
            Set<String> sectionIds = sectionIds(sections);
            AssetTypeService interventionTypeService = assetService.get(INTERVENTION);
            // Without a registered intervention type there is nothing to check, and the update
            // passes.
            if (interventionTypeService != null) {
                for (AssetRelation relation : assetRelationService.getByDst(assetType, id, INTERVENTION, null)) {
                    // The relation's id doubles as the intervention's id, since
                    // NewInterventionDataView saves the intervention under it.
                    String interventionId = relation.getId().toString();
                    List<String> lost = usedSectionIds(interventionTypeService, interventionId).stream()
                            .filter(sectionId -> !sectionIds.contains(sectionId))
                            .collect(Collectors.toList());
                    if (!lost.isEmpty()) {
                        missing.addAll(lost);
                        interventions.add(label(interventionTypeService.get(interventionId), interventionId));
                    }
                }
            }
            // Example message: "Sections ids:[S1] used by interventions: Workover (42)".
            if (!missing.isEmpty())
                throw new InvalidViewDataException("Sections ids:[" + String.join(", ", missing) + "] used by interventions: "
                        + String.join(", ", interventions));
        }
        // The flag is reset on both paths, forced or checked, before the parent class receives the
        // data.
        if (sections != null)
            sections.setForce(null);
        return super.updateFromView(id, data);
    }

    @NotNull
    private static Set<String> sectionIds(@Nullable Sections sections) {
        // A null list gives the empty set, which makes every section in use count as missing.
        if (sections == null || sections.getSections() == null)
            return Collections.emptySet();
        // Null entries and sections without an id are skipped, so they never count as present.
        return sections.getSections().stream()
                .filter(Objects::nonNull)
                .map(Sections.Section::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @NotNull
    private static Set<String> usedSectionIds(@NotNull AssetTypeService interventionTypeService, @NotNull String interventionId) {
        // A null part, or a part of another type, yields no used ids, and that intervention then
        // never blocks the update.
        Object part = interventionTypeService.getPart(interventionId, InterventionDrillingSectionsPart.DRILLING_SECTIONS);
        if (!(part instanceof InterventionDrillingSectionsPart))
            return Collections.emptySet();
        return ((InterventionDrillingSectionsPart) part).getSections().stream()
                .filter(Objects::nonNull)
                .map(DrillingSection::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * The configured type name, else the type, else the intervention id, as in the intervention
     * views.
     */
    @NotNull
    private String label(@Nullable Asset intervention, @NotNull String interventionId) {
        // A missing asset, or one that is not a WellIntervention, is labelled by its bare id. With
        // a type "Workover", a config name "Full workover" and id 42, the label becomes "Full
        // workover (42)". With neither a type nor a name it is just "42".
        if (!(intervention instanceof WellIntervention))
            return interventionId;
        WellIntervention wellIntervention = (WellIntervention) intervention;
        String type = wellIntervention.getType();
        String typeId = wellIntervention.getTypeId();
        if (!Strings.isNullOrEmpty(typeId)) {
            ParameterConfig config = interventionTypeConfigService.get(typeId);
            if (config != null && !Strings.isNullOrEmpty(config.getName()))
                type = config.getName();
        }
        return Strings.isNullOrEmpty(type) ? interventionId : type + " (" + interventionId + ")";
    }
}
