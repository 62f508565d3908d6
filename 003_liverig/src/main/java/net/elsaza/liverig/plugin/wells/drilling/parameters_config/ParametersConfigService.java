/*
 * Registry of per-type configuration services, looked up by parameter type name or by config
 * class, which also lists the registered type names.
 */
package net.elsaza.liverig.plugin.wells.drilling.parameters_config;

import java.util.Collection;

import net.elsaza.live.Live;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ParametersConfigService {
    Live.Action register(@NotNull Live live, @NotNull ParametersTypeConfigService<? extends ParameterConfig> service) throws Exception;

    @Nullable
    ParametersTypeConfigService<? extends ParameterConfig> get(String type);

    @Nullable
    <T extends ParameterConfig> ParametersTypeConfigService<T> get(Class<T> clazz);

    @NotNull
    Collection<String> getTypes();
}
