/*
 * A region entry in the locations configuration: the inherited parameter-config data plus a
 * collection of nested field configs, which may be null or empty.
 */
package net.elsaza.liverig.plugin.wells.drilling.parameters_config.locations.regions;

import java.util.Collection;

import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParameterConfig;

public class RegionTypeConfig extends ParameterConfig {
    private Collection<ParameterConfig> fields;

    public Collection<ParameterConfig> getFields() {
        return fields;
    }

    public void setFields(Collection<ParameterConfig> fields) {
        this.fields = fields;
    }

}
