/*
 * Manages the locations configuration stored under the locations_config key through the shared
 * base service, and reads each entry as a RegionTypeConfig. Replacing the whole configuration
 * through set turns the raw maps into regions. Any region or nested field without an id gets a
 * fresh random UUID, and the result is written with the caller's options into the inherited
 * settings node. getOptions reads the stored configuration back and reshapes it into a map holding
 * the raw configs and the company-defined flag.
 */
package net.elsaza.liverig.plugin.wells.drilling.parameters_config.locations.regions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.elsaza.live.Live;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.BaseParametersTypeConfigService;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParameterConfig;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParameterTypeConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RegionsTypeConfigService extends BaseParametersTypeConfigService<RegionTypeConfig> {

    public static final String LOCATIONS_CONFIG = "locations_config";
    public static final String COMPANY_DEFINED = "company_defined";

    public RegionsTypeConfigService(@NotNull Live live) throws Exception {
        super(live, LOCATIONS_CONFIG, RegionTypeConfig.class);
    }

    @NotNull
    @Override
    public Class<RegionTypeConfig> getTypeClass() {
        return RegionTypeConfig.class;
    }

    /**
     * Synchronized on the service instance. A null argument clears the stored node and returns
     * null instead of storing an empty config.
     */
    @Override
    public synchronized ParameterTypeConfig set(@Nullable ParameterTypeConfig data) {
        if (data == null) {
            settingsNode.set(null);
            return null;
        }
        Collection<Map<String, Object>> configs = data.getConfigs();
        ParameterTypeConfig regionsConfig = new ParameterTypeConfig();
        // Null entries are dropped; each region gets a random UUID if its id is null or empty, and the
        // result is collected into a set, so input order is not kept.
        Collection<RegionTypeConfig> regions = configs
                .stream()
                .filter(Objects::nonNull)
                .map(config -> {
                    RegionTypeConfig region = fromMap(config);
                    if (Strings.isNullOrEmpty(region.getId())) {
                        region.setId(UUID.randomUUID().toString());
                    }
                    // Regions with null or empty fields keep them unchanged. Otherwise the fields
                    // get any missing ids and are re-collected into a set, so their order is not
                    // kept either.
                    if (region.getFields() != null && !region.getFields().isEmpty()) {
                        region.setFields(region
                                .getFields()
                                .stream()
                                .peek(field -> {
                                    if (Strings.isNullOrEmpty(field.getId())) {
                                        field.setId(UUID.randomUUID().toString());
                                    }
                                })
                                .collect(Collectors.toSet()));

                    }
                    return region;
                })
                .collect(Collectors.toSet());
        regionsConfig.setParameterConfig(regions);
        regionsConfig.setOptions(data.getOptions());
        settingsNode.set(regionsConfig);
        return regionsConfig;
    }

    @NotNull
    @Override
    public Map<String, Object> getOptions() {
        // With nothing stored, an immutable empty map is returned, so neither key is present.
        ParameterTypeConfig parameterTypeConfig = get();
        if (parameterTypeConfig == null) {
            return Collections.emptyMap();
        }

        Map<String, Object> loadedOptions = parameterTypeConfig.getOptions();
        Map<String, Object> options = new HashMap<>();
        options.put(LOCATIONS_CONFIG, parameterTypeConfig.getConfigs());
        // An empty stored options map gives false. A non-empty map without the key gives null,
        // which is passed on as is.
        options.put(COMPANY_DEFINED, !loadedOptions.isEmpty() ? loadedOptions.get(COMPANY_DEFINED) : false);
        return options;
    }

}
