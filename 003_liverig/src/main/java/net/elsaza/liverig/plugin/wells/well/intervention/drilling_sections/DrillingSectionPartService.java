/*
 * Stores and loads the drilling-sections part of an intervention asset, checking it against the
 * linked well and against the registered tool-joint configurations. On write, setPart first
 * compares the section ids with those in the well's attributes, unless force is set. It then
 * clears force and reduces each drill-string value's tool joint to a bare id that must be
 * registered, before passing the data to the parent class. On read, getPart swaps those bare ids
 * back for the full registered configurations. The tool-joint config service is looked up lazily
 * and cached once found.
 */
package net.elsaza.liverig.plugin.wells.well.intervention.drilling_sections;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.elsaza.live.Live;
import net.elsaza.live.SettingsNode;
import net.elsaza.liverig.plugin.assets.AssetRelation;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.EntityListService;
import net.elsaza.liverig.plugin.assets.GenericAssetPart;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.util.ObserverCollection;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParameterConfig;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParameterTypeConfig;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParametersConfigService;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParametersTypeConfigService;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.tool_joints.ToolJointsTypeConfig;
import net.elsaza.liverig.plugin.wells.well.WellAttributesView;
import net.elsaza.liverig.plugin.wells.well.attributes.Sections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrillingSectionPartService extends GenericAssetPart<InterventionDrillingSectionsPart> {
    private AssetRelationService assetRelationService;
    private AssetService assetService;
    private ParametersTypeConfigService<?> toolJointConfigService;
    private final Live live;

    private static final Logger LOGGER = LoggerFactory.getLogger(DrillingSectionPartService.class);

    public DrillingSectionPartService(Live live, String partKey,
                                      SettingsNode assetsRoot, String settingsKey,
                                      ObserverCollection<?> observers,
                                      EntityListService entityListService,
                                      AssetService assetService,
                                      AssetRelationService assetRelationService
    ) {
        super(partKey, InterventionDrillingSectionsPart.class, assetsRoot, settingsKey, (ObserverCollection) observers, entityListService);
        this.live = live;
        this.assetService = assetService;
        this.assetRelationService = assetRelationService;
        // Warms the cache; if the plugin service is not yet available, the field stays null and
        // the next call tries again.
        getToolJointConfigService();
    }

    /**
     * Caches only a non-null result, so a failed lookup is repeated on each call. Any exception is
     * logged and returned as null, which getRegisteredToolJoints turns into a RuntimeException.
     */
    @Nullable
    private ParametersTypeConfigService<?> getToolJointConfigService() {
        try {
            if (toolJointConfigService != null) return toolJointConfigService;
            ParametersConfigService parametersConfigService = live.system().getPluginService(ParametersConfigService.class);
            toolJointConfigService = (parametersConfigService == null) ? null : parametersConfigService.get(ToolJointsTypeConfig.class);
            return toolJointConfigService;
        } catch (Exception e) {
            LOGGER.error("Error loading tool joints service", e);
            return null;
        }
    }

    @Override
    public void setPart(@NotNull String id, @Nullable InterventionDrillingSectionsPart data) {
        // Section ids are checked before any tool-joint work, so a section mismatch is reported
        // even when the tool joints are also invalid.
        List<String> inconsistencies = getInconsistencies(id, data);

        if (inconsistencies != null && !inconsistencies.isEmpty()) {
            throw new IllegalArgumentException("Sections ids:[" + String.join(", ", inconsistencies) + "] not found in well parameters");
        }

        // Fetched even when data is null, so any write fails with a RuntimeException while the
        // tool-joint service cannot be loaded.
        Map<String, ToolJointsTypeConfig> toolJoints = getRegisteredToolJoints();

        if (data != null) {
            // Cleared after validation so the flag applies to this call only and does not reach
            // the parent's setPart as true.
            data.setForce(null);

            data.getSections().stream()
                    .filter(Objects::nonNull)
                    .forEach(entry ->
                            entry.getDrill_strings().forEach(drillString ->
                                    drillString.getValues().forEach(value -> {
                                        // The caller's objects are edited in place, so if an
                                        // unknown id throws here, values visited earlier have
                                        // already been rewritten. A registered id such as "tj1" is
                                        // replaced by a new config holding only the id "tj1". A
                                        // null tool joint, or one with a null or empty id, is
                                        // cleared to null.
                                        ToolJointsTypeConfig tool_joint = value.getTool_joint();
                                        if (tool_joint != null && !Strings.isNullOrEmpty(tool_joint.getId())) {
                                            if (!toolJoints.containsKey(tool_joint.getId()))
                                                throw new IllegalArgumentException("Invalid tool joint id: " + tool_joint.getId());
                                            ToolJointsTypeConfig newToolJointsTypeConfig = new ToolJointsTypeConfig();
                                            newToolJointsTypeConfig.setId(tool_joint.getId());
                                            value.setTool_joint(newToolJointsTypeConfig);
                                        } else {
                                            value.setTool_joint(null);
                                        }
                                    }
                                    )
                            )
                    );
        }
        super.setPart(id, data);
    }

    @Override
    @Nullable
    public InterventionDrillingSectionsPart getPart(@NotNull String id) {
        InterventionDrillingSectionsPart part = super.getPart(id);

        if (part == null) return null;

        Map<String, ToolJointsTypeConfig> toolJoints = getRegisteredToolJoints();

        part.getSections().stream()
                .filter(Objects::nonNull)
                .forEach(entry -> entry.getDrill_strings().forEach(drillString -> drillString.getValues().forEach(value -> {
                    ToolJointsTypeConfig tool_joint = value.getTool_joint();
                    // Expands each stored bare id to the currently registered config. An id that
                    // is no longer registered, or a null id, gets null from the map and so drops
                    // the tool joint.
                    if (tool_joint != null) value.setTool_joint(toolJoints.get(tool_joint.getId()));
                })));

        return part;
    }

    /**
     * Builds an id-to-config map from every registered entry converted by fromMap;
     * Collectors.toMap throws IllegalStateException if two entries share an id. An absent type
     * config gives an empty map, and then setPart rejects every non-empty tool-joint id.
     */
    @NotNull
    private Map<String, ToolJointsTypeConfig> getRegisteredToolJoints() {
        ParametersTypeConfigService<?> toolJointConfigService = getToolJointConfigService();
        if (toolJointConfigService == null) throw new RuntimeException("Error loading tool joints service.");

        ParameterTypeConfig parameterTypeConfig = toolJointConfigService.get();
        return parameterTypeConfig != null ?
                parameterTypeConfig.getConfigs().stream()
                        .map(entry -> ((ToolJointsTypeConfig) toolJointConfigService.fromMap(entry)))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toMap(ParameterConfig::getId, entry -> entry))
                : Collections.emptyMap();
    }

    @NotNull
    private Set<String> getWellSectionsIds(@NotNull String interventionId) {
        // Each missing link in the chain (relation service, well type service, relation,
        // attributes, sections) yields an empty set, after which getInconsistencies reports every
        // non-null intervention section id. The intervention id must parse as an int, or
        // Integer.parseInt throws NumberFormatException.
        AssetTypeService wellTypeService = assetService.get("well");
        if (assetRelationService == null || wellTypeService == null) return Collections.emptySet();

        AssetRelation assetRelation = assetRelationService.get(Integer.parseInt(interventionId));
        if (assetRelation == null) return Collections.emptySet();

        WellAttributesView wellAttributes = (WellAttributesView) wellTypeService.getPart(assetRelation.getDstId(), "attributes");
        if (wellAttributes == null) return Collections.emptySet();

        Sections wellSections = wellAttributes.getSections();
        if (wellSections == null) return Collections.emptySet();

        List<Sections.Section> sections = wellSections.getSections();
        if (sections == null) return Collections.emptySet();

        return sections.stream().map(section -> section != null ? section.getId() : null).collect(Collectors.toSet());
    }

    @NotNull
    private Set<String> getInterventionSectionsIds(@Nullable InterventionDrillingSectionsPart data) {
        if (data == null) return Collections.emptySet();

        List<DrillingSection> interventionSections = data.getSections();

        // Throws on any non-null section whose id is null or empty. Null sections map to null, and
        // duplicate ids collapse into one entry.
        return interventionSections.stream()
                .map(drillingSection -> {
                    if (drillingSection != null && Strings.isNullOrEmpty(drillingSection.getId()))
                        throw new IllegalArgumentException("Intervention section ID cannot be empty.");
                    return drillingSection != null ? drillingSection.getId() : null;
                })
                .collect(Collectors.toSet());
    }

    @Nullable
    private List<String> getInconsistencies(@NotNull String id, @Nullable InterventionDrillingSectionsPart data) {
        // With force set, only the empty-id check runs and null is returned, which setPart treats
        // as no inconsistencies.
        if (data != null && data.isForce()) {
            // still validates that every section has an id
            getInterventionSectionsIds(data);
            return null;
        }

        Set<String> wellSectionsIds = getWellSectionsIds(id);

        // Example: well sections s1 and s2 with intervention sections s1 and s3 give [s3], and
        // setPart throws "Sections ids:[s3] not found in well parameters". Null data gives an
        // empty list, but the well lookup still runs first.
        return getInterventionSectionsIds(data).stream()
                .filter(intSectId -> intSectId != null && !wellSectionsIds.contains(intSectId))
                .collect(Collectors.toList());
    }
}
