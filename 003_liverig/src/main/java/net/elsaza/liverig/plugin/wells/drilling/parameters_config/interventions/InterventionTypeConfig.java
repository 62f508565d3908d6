package net.elsaza.liverig.plugin.wells.drilling.parameters_config.interventions;

import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParameterConfig;

/**
 * An intervention type: type is one of InterventionTypeConfigService.DEFAULT_INTERVENTION_TYPES
 * and name an optional label; an unnamed entry is shown by its type. Equality includes the type
 * through ParameterConfig.
 */
public class InterventionTypeConfig extends ParameterConfig {
    private String type;

    public InterventionTypeConfig() {
    }

    public InterventionTypeConfig(String id, String type, String name) {
        setId(id);
        setName(name);
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
