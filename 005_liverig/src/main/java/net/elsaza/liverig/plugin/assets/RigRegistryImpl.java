/*
 * Keeps an in-memory registry of rig configurations keyed by normalized event type. register adds
 * an entry and returns a handle whose close removes exactly that entry. get and entries rebuild
 * Config objects on every call, reading well data from the extra fields source at that moment and
 * resolving extra fields through ExtraFieldService. A concurrent map backs the registry, so
 * registrations and lookups may come from different threads.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import net.elsaza.live.Event;
import net.elsaza.liverig.plugin.curves.ExtraFieldService;
import net.elsaza.liverig.plugin.normalizer.ExtraFieldsSource;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;
import net.elsaza.liverig.plugin.normalizer.SimpleExtraFieldsSource;
import net.elsaza.liverig.plugin.rigs.RigRegistry;
import net.elsaza.pipes.util.Preconditions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RigRegistryImpl implements RigRegistry {
    private final ConcurrentMap<String, StaticConfig> registry = new ConcurrentHashMap<>();

    @NotNull
    private final ExtraFieldService extraFieldService;

    public RigRegistryImpl(@NotNull ExtraFieldService extraFieldService) {
        this.extraFieldService = extraFieldService;
    }

    @Override
    public @Nullable RigRegistry.Config get(String type) {
        // The key is normalized the same way as in register, so event types that normalize to the
        // same string find the same entry; a missing key gives null.
        return Optional.ofNullable(registry.get(Event.normalize(type))).map(StaticConfig::toConfig).orElse(null);
    }

    @Override
    public @NotNull Map<String, Config> entries() {
        // Returns a new map on each call, keyed by normalized type, with Config values built from
        // each source's current extras.
        return registry.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toConfig()));
    }

    @NotNull
    public AutoCloseable register(@NotNull NormalizerConfig config, @Nullable ExtraFieldsSource extraFieldsSource) {
        // With no source given, a fixed one is built from the config's well and wellbore names
        // with a null extra.
        if (extraFieldsSource == null) {
            extraFieldsSource = new SimpleExtraFieldsSource(config.well_name(), config.wellbore_name(), null);
        }

        String key = Event.normalize(config.event_type());
        StaticConfig value = new StaticConfig(config.name(), config.event_type(), extraFieldsSource);
        // A second registration whose event type normalizes to an existing key fails this state
        // check instead of replacing the entry.
        Preconditions.checkState(registry.putIfAbsent(key, value) == null);
        // The two-argument remove succeeds only while the entry is still this exact value, so
        // closing the handle a second time fails the check.
        return () -> Preconditions.checkState(registry.remove(key, value));
    }

    /**
     * Inner class rather than static, so toConfig can use the outer extraFieldService.
     */
    private final class StaticConfig {
        private final String name;
        private final String event_type;
        @NotNull
        private final ExtraFieldsSource extraFieldsSource;

        private StaticConfig(String name, String event_type, @NotNull ExtraFieldsSource extraFieldsSource) {
            this.name = name;
            this.event_type = event_type;
            this.extraFieldsSource = extraFieldsSource;
        }

        @NotNull
        private Config toConfig() {
            ExtraFieldsSource.Extra extra = extraFieldsSource.getExtra();
            return new Config(name,
                event_type,
                extra.getWellName(),
                extra.getWellboreName(),
                extraFieldService.get(extra.getExtra())
            );
        }
    }
}
