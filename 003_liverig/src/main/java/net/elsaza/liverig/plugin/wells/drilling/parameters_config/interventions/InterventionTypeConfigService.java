/*
 * Manages the stored list of well intervention types as a settings node and keeps existing well
 * interventions in step with it. The stored list is read through the inherited get() as raw maps
 * and converted with fromMap. Every write path first builds the complete new collection, then runs
 * validate, then writes it through saveConfig. When nothing is stored, a built-in default set is
 * written instead. Saving a type under an existing id, or deleting a type, then walks every
 * intervention asset and updates those that point at the affected id.
 */
package net.elsaza.liverig.plugin.wells.drilling.parameters_config.interventions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.WebService;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.BaseParametersTypeConfigService;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParameterConfig;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParameterTypeConfig;
import net.elsaza.liverig.plugin.wells.well.intervention.WellIntervention;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InterventionTypeConfigService extends BaseParametersTypeConfigService<InterventionTypeConfig> {

    public static final String DEFAULT_INTERVENTION_TYPES_LABEL = "default_intervention_types";
    public static final String INTERVENTION_TYPES = "intervention_types";
    public static final String DRILLING = "drilling";
    public static final String COMPLETION = "completion";
    public static final String EVALUATION = "evaluation";
    public static final String WORKOVER = "workover";
    public static final String ABANDONMENT = "abandonment";
    public static final String NOT_SPECIFIED = "not_specified";
    /**
     * Whitelist of allowed type values; validate rejects any config whose type is not in it, and
     * the static block seeds one default config per entry.
     */
    public static final Set<String> DEFAULT_INTERVENTION_TYPES = ImmutableSet.<String>builder()
        .add(DRILLING)
        .add(COMPLETION)
        .add(EVALUATION)
        .add(WORKOVER)
        .add(ABANDONMENT)
        .add(DRILLING)
        .add(NOT_SPECIFIED)
        .build();
    public static final Map<String, InterventionTypeConfig> DEFAULT_INTERVENTION_TYPES_CONFIGS;

    static {
        ImmutableMap.Builder<String, InterventionTypeConfig> defaultConfigsBuilder = ImmutableMap.builder();
        DEFAULT_INTERVENTION_TYPES.forEach(type -> {
            // Default ids come from the type, so "workover" becomes "workover_id" with a null
            // name. These configs pass validate because each type appears only once unnamed.
            final String id = type + "_id";
            final InterventionTypeConfig interventionTypeConfig = new InterventionTypeConfig(id, type, null);
            defaultConfigsBuilder.put(id, interventionTypeConfig);
        });
        DEFAULT_INTERVENTION_TYPES_CONFIGS = defaultConfigsBuilder.build();
    }

    @Override
    @NotNull
    public Class<InterventionTypeConfig> getTypeClass() {
        return InterventionTypeConfig.class;
    }

    public InterventionTypeConfigService(@NotNull final Live live) throws Exception {
        super(live, INTERVENTION_TYPES, InterventionTypeConfig.class);

        // Seeds the defaults when nothing is stored yet, or when the stored list is empty, so
        // later reads start from a non-empty list.
        final ParameterTypeConfig parameterTypeConfig = get();
        if (parameterTypeConfig == null || parameterTypeConfig.getConfigs().isEmpty())
            setDefaultInterventionTypes();

    }

    @Override
    @NotNull
    public Map<String, Object> getOptions() {
        // Returns the stored raw config maps under the "intervention_types" key, or an empty set
        // under that key when nothing is stored.
        final ParameterTypeConfig parameterTypeConfig = this.get();
        final Collection<Map<String, Object>> configs = parameterTypeConfig != null
            ? parameterTypeConfig.getConfigs() : null;
        if (configs == null)
            return ImmutableMap.of(INTERVENTION_TYPES, Collections.emptySet());

        return ImmutableMap.of(INTERVENTION_TYPES, configs);
    }

    @Override
    @NotNull
    public Map<String, Object> getConfigOptions() {
        // Gives clients the allowed type values rather than the configured entries.
        return ImmutableMap.of(DEFAULT_INTERVENTION_TYPES_LABEL, DEFAULT_INTERVENTION_TYPES);
    }

    @Override
    @Nullable
    public synchronized InterventionTypeConfig save(@Nullable final Map<String, Object> rawData) {
        if (rawData == null)
            return null;

        // fromMap may return null, and that is treated the same as missing input: nothing is
        // written.
        final InterventionTypeConfig data = fromMap(rawData);

        if (data == null)
            return null;

        ParameterTypeConfig loadedConfig = this.get();
        if (loadedConfig == null)
            loadedConfig = new ParameterTypeConfig();

        final Map<String, InterventionTypeConfig> oldInterventionTypes = new HashMap<>();
        // Collectors.toMap throws IllegalStateException if two stored configs share an id.
        oldInterventionTypes.putAll(loadedConfig.getConfigs().stream()
            .map(this::fromMap)
            .filter(Objects::nonNull)
            .collect(Collectors.toMap(ParameterConfig::getId, config -> config))
        );

        final String id = data.getId();
        // An unchanged config returns early, with no write and no intervention updates.
        if (Objects.equals(oldInterventionTypes.get(id), data))
            return data;

        // A blank id marks a new entry, so add assigns a fresh UUID before storing it.
        if (Strings.isNullOrEmpty(id)) {
            this.add(loadedConfig, oldInterventionTypes.values(), data);
            return data;
        }

        // A non-blank id replaces the entry with that id, or is inserted under that id if no entry
        // has it yet.
        oldInterventionTypes.put(id, data);
        loadedConfig.setParameterConfig(oldInterventionTypes.values());
        // Validation runs on the full merged list before saveConfig, so a BadRequest stops the
        // write.
        validate(oldInterventionTypes.values());
        this.saveConfig(loadedConfig);
        // The id is unchanged here, so matching interventions keep their type id and only have
        // their type value refreshed from data.
        this.updateRelatedInterventions(id, data);
        return data;
    }

    /**
     * Stores data as a new entry. No intervention can reference the freshly generated id yet, so
     * updateRelatedInterventions is not called.
     */
    private void add(
        ParameterTypeConfig loadedConfig,
        final Collection<InterventionTypeConfig> oldConfigs,
        final InterventionTypeConfig data
    ) {
        if (loadedConfig == null)
            loadedConfig = new ParameterTypeConfig();

        // Any id already on data is overwritten with a random UUID.
        data.setId(UUID.randomUUID().toString());

        final Set<InterventionTypeConfig> interventionTypeConfigs = new HashSet<>(oldConfigs);
        interventionTypeConfigs.add(data);

        loadedConfig.setParameterConfig(interventionTypeConfigs);
        this.validate(interventionTypeConfigs);
        this.saveConfig(loadedConfig);
    }

    @Override
    public synchronized void delete(@NotNull final String id, @Nullable final Map<String, Object> params) {
        final ParameterTypeConfig loadedConfig = this.get();
        // The caller must pass params["fallback"] naming another existing type. Interventions of
        // the deleted type are moved to that fallback.
        if (params == null)
            throw new IllegalArgumentException("Fallback not found");

        final String fallbackId = (String) params.get("fallback");
        if (fallbackId == null)
            throw new IllegalArgumentException("Fallback not found");

        if (fallbackId.equals(id))
            throw new IllegalArgumentException("Invalid Fallback id.");

        final InterventionTypeConfig fallbackTypeConfig = this.get(fallbackId);
        if (fallbackTypeConfig == null)
            throw new IllegalArgumentException("Fallback not found");

        // All fallback checks happen first. With nothing stored, the method then returns without
        // deleting anything.
        if (loadedConfig == null)
            return;

        super.delete(id, params);
        // Interventions whose type id equals the deleted id get the fallback's id and type.
        this.updateRelatedInterventions(id, fallbackTypeConfig);
    }

    @Override
    public ParameterTypeConfig set(@Nullable ParameterTypeConfig data) {
        // Replaces the whole list. A null or empty input resets it to the defaults instead of
        // storing an empty list.
        final Collection<Map<String, Object>> raw = data == null || data.getConfigs().isEmpty()
            ? Collections.emptySet() : data.getConfigs();

        if (raw.isEmpty())
            return setDefaultInterventionTypes();

        final Set<InterventionTypeConfig> newInterventionTypes = raw.stream()
            .map(this::fromMap)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());

        validate(newInterventionTypes);

        final Map<String, ParameterConfig> newMap = new HashMap<>(newInterventionTypes.stream()
            .peek(interventionTypeConfig -> {
                if (Strings.isNullOrEmpty(interventionTypeConfig.getId()))
                    interventionTypeConfig.setId(UUID.randomUUID().toString());
            })
            .collect(Collectors.toMap(ParameterConfig::getId, config -> config)));
        final ParameterTypeConfig parameterTypeConfig = new ParameterTypeConfig();

        parameterTypeConfig.setParameterConfig(newMap.values());
        // The input's options are carried over; data is non-null here because a null input
        // returned above.
        parameterTypeConfig.setOptions(data.getOptions());
        this.saveConfig(parameterTypeConfig);
        return parameterTypeConfig;
    }

    private synchronized void saveConfig(@Nullable ParameterTypeConfig data) {
        // settingsNode is the inherited node every write in this class goes through.
        settingsNode.set(data);
    }

    private ParameterTypeConfig setDefaultInterventionTypes() {
        final ParameterTypeConfig data = new ParameterTypeConfig();

        data.setParameterConfig(DEFAULT_INTERVENTION_TYPES_CONFIGS.values());
        this.saveConfig(data);
        return data;
    }

    /**
     * A config's type must be one of the default types. Names must be unique across all types, and
     * each type may have at most one unnamed config. For example, two configs of type "drilling"
     * with null names fail with "Duplicated intervention name for type: drilling.".
     */
    private void validate(@Nullable final Collection<InterventionTypeConfig> data) {
        if (data == null || data.isEmpty())
            return;

        final Set<String> names = new HashSet<>();
        final Set<String> typesWithEmptyNames = new HashSet<>();

        data.forEach(interventionTypeConfig -> {
            if (interventionTypeConfig == null)
                return;

            final String configType = interventionTypeConfig.getType();
            if (Strings.isNullOrEmpty(configType) || !DEFAULT_INTERVENTION_TYPES.contains(configType))
                throw new WebService.BadRequest("Unknown intervention type.");

            final String configName = interventionTypeConfig.getName();
            if (Strings.isNullOrEmpty(configName)) {
                if (typesWithEmptyNames.contains(configType))
                    throw new WebService.BadRequest("Duplicated intervention name for type: " + configType + ".");

                typesWithEmptyNames.add(configType);
            } else {
                if (names.contains(configName))
                    throw new WebService.BadRequest("Duplicated intervention name: " + configName + ".");

                names.add(configName);
            }
        });
    }

    private synchronized void updateRelatedInterventions(
        @NotNull final String id,
        @Nullable final InterventionTypeConfig config
    ) {
        // A null config means there is nothing to reassign to.
        if (config == null)
            return;

        final AssetTypeService interventionAssetTypeService;
        try {
            final AssetService assetService = Objects.requireNonNull(
                live
                    .system()
                    .getPluginService(AssetService.class)
            );
            // Any failure looking up the asset plugin or its "intervention" asset type, including
            // a null result, is reported as a BadRequest.
            interventionAssetTypeService = Objects.requireNonNull(assetService.get("intervention"));
        } catch (Exception e) {
            throw new WebService.BadRequest("Error updating related interventions.");
        }

        interventionAssetTypeService.list()
            .forEach(intervention -> {
                // Each listed asset is cast to WellIntervention, and each matching one is saved
                // separately.
                final WellIntervention wellIntervention = (WellIntervention) intervention;
                if (!Objects.equals(id, wellIntervention.getTypeId()))
                    return;

                wellIntervention.setTypeId(config.getId());
                wellIntervention.setType(config.getType());

                interventionAssetTypeService.save(wellIntervention);
            });
    }
}
