/*
 * Holds one parameter type's stored configurations as raw string-keyed maps, plus a map of
 * options; this is the shape read from and written to settings.
 */
package net.elsaza.liverig.plugin.wells.drilling.parameters_config;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import net.elsaza.live.LiveJson;

import org.jetbrains.annotations.NotNull;

public class ParameterTypeConfig {
    private Collection<Map<String, Object>> configs;
    private Map<String, Object> options;
    private static final Type TYPE = new TypeToken<Collection<Map<String, Object>>>(){}.getType();

    public ParameterTypeConfig() { }

    @NotNull
    public Collection<Map<String, Object>> getConfigs() {
        // An unset field reads as an immutable empty set, so callers must not add to the returned
        // collection.
        return configs == null ? Collections.emptySet() : configs;
    }

    public void setConfigs(Collection<Map<String, Object>> configs) {
        this.configs = configs;
    }

    public void setParameterConfig(Collection<? extends ParameterConfig> configs) {
        // Converts typed configs to maps through a JSON tree, using TYPE to keep the generic
        // element type.
        this.configs = LiveJson.fromJson(LiveJson.toJsonTree(configs), TYPE);
    }

    @NotNull
    public Map<String, Object> getOptions() {
        return options == null ? Collections.emptyMap() : options;
    }

    public void setOptions(Map<String, Object> options) {
        this.options = options;
    }
}
