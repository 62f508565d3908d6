/*
 * Keeps type services in a concurrent map keyed by parameter type. register adds a service and
 * hands live.describeAction an AutoCloseable that removes the entry, but only if the type still
 * maps to that same service.
 */
package net.elsaza.liverig.plugin.wells.drilling.parameters_config;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.elsaza.live.Live;
import com.google.common.base.Preconditions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParametersConfigServiceImp implements ParametersConfigService {
    private final ConcurrentMap<String, ParametersTypeConfigService<? extends ParameterConfig>> types = new ConcurrentHashMap<>();

    public ParametersConfigServiceImp() { }

    @Override
    public Live.Action register(@NotNull Live live, @NotNull ParametersTypeConfigService<? extends ParameterConfig> service)
            throws Exception
    {
        String parameterType = service.getParameterType();
        return live.describeAction("Registered asset type " + parameterType, register(parameterType, service));
    }

    @Override
    @Nullable
    public ParametersTypeConfigService<? extends ParameterConfig> get(String type) {
        return types.get(type);
    }

    @Override
    @Nullable
    public <T extends ParameterConfig> ParametersTypeConfigService<T> get(Class<T> clazz) {
        // Matches the exact config class with equals, not subclasses. If several services share a
        // class, which one is returned depends on the map's iteration order.
        return (ParametersTypeConfigService<T>)types.values().stream()
                .filter(entry -> entry.getTypeClass().equals(clazz))
                .findFirst()
                .orElse(null);
    }

    @Override
    @NotNull
    public Collection<String> getTypes() {
        // The key set is a live view of the map, so it reflects later registrations and removals.
        return types.keySet();
    }

    @NotNull
    private AutoCloseable register(@NotNull String type, @NotNull ParametersTypeConfigService<? extends ParameterConfig> service) {
        putTypeService(type, service);
        return () -> removeTypeService(type, service);
    }

    private void putTypeService(@NotNull String type, @NotNull ParametersTypeConfigService<? extends ParameterConfig> service) {
        synchronized (types) {
            // A second service for an already registered type throws IllegalStateException and
            // leaves the first service in place.
            Preconditions.checkState(types.putIfAbsent(type, service) == null, "already registered");
        }
    }

    private void removeTypeService(@NotNull String type, @NotNull ParametersTypeConfigService<? extends ParameterConfig> service) {
        synchronized (types) {
            types.remove(type, service);
        }
    }
}
