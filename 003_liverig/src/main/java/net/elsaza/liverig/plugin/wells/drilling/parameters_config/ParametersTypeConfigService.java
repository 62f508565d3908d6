/*
 * Contract for one parameter type's configuration store: the type name and config class it serves,
 * conversion from raw maps, reading and replacing the stored ParameterTypeConfig, and its settings
 * log. Options default to empty maps, while save and delete throw UnsupportedOperationException
 * unless an implementation overrides them.
 */
package net.elsaza.liverig.plugin.wells.drilling.parameters_config;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import net.elsaza.liverig.plugin.settings.SettingLogData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ParametersTypeConfigService<T extends ParameterConfig> {
    @NotNull
    String getParameterType();

    @Nullable
    T fromMap(Map<String, Object> config);

    @Nullable
    ParameterTypeConfig get();

    @Nullable
    T get(String id);

    @NotNull
    Class<T> getTypeClass();

    @NotNull
    default Map<String, Object> getOptions() {
        return Collections.emptyMap();
    }

    @NotNull
    default Map<String, Object> getConfigOptions() { return Collections.emptyMap(); }

    ParameterTypeConfig set(@Nullable ParameterTypeConfig data);

    @NotNull
    Collection<SettingLogData> loggedSettings();

    @Nullable
    default T save(@Nullable Map<String, Object> data) {
        throw new UnsupportedOperationException("save");
    }

    default void delete(@NotNull String id, @Nullable Map<String, Object> params) {
        throw new UnsupportedOperationException("delete");
    }
}
