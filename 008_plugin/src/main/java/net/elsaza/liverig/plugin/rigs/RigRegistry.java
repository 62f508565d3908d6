/*
 * Interface for looking up rig configurations by rig name, either one at a time or as the whole
 * name-to-config map. Each `Config` bundles a rig's name, event type, well name, wellbore name and
 * a free-form map of extra fields. `Config` compares and hashes by the values of all five fields.
 */
package net.elsaza.liverig.plugin.rigs;

import com.google.common.base.Strings;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registry where the rig name and it's configuration are stored.
 */
public interface RigRegistry {
    /**
     * @param name name of the rig
     * @return the configuration, or null if no rig with such name exists
     */
    @Nullable
    Config get(String name);

    /**
     * @return the entire map of configurations
     */
    @NotNull
    Map<String, Config> entries();

    /**
     * Value holder for one rig; the `RigRegistry` map keys are rig names, and `name()` also
     * returns a rig name.
     */
    class Config {
        private final String name;
        private final String event_type;
        private final String well_name;
        private final String wellbore_name;
        private final Map<?, ?> extra_fields;

        public Config(String name, String event_type, String well_name, String wellbore_name, Map<?, ?> extra_fields) {
            // `Strings.nullToEmpty` turns a null argument into "", so the four string getters
            // never return null and callers can test with `isEmpty()` alone.
            this.name = Strings.nullToEmpty(name);
            this.event_type = Strings.nullToEmpty(event_type);
            this.well_name = Strings.nullToEmpty(well_name);
            this.wellbore_name = Strings.nullToEmpty(wellbore_name);
            // The extra-fields map is kept as passed and may be null; `Objects.equals` and
            // `Objects.hash` below accept null.
            this.extra_fields = extra_fields;
        }

        public String name() {
            return name;
        }

        public String event_type() {
            return event_type;
        }

        public String well_name() {
            return well_name;
        }

        public String wellbore_name() {
            return wellbore_name;
        }

        public Map<?, ?> extra_fields() {
            return extra_fields;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Comparing `getClass()` rather than using `instanceof` means an instance of a
            // subclass is never equal to a plain `Config`.
            if (o == null || getClass() != o.getClass()) return false;
            Config config = (Config) o;
            return Objects.equals(name, config.name)
                    && Objects.equals(event_type, config.event_type)
                    && Objects.equals(well_name, config.well_name)
                    && Objects.equals(wellbore_name, config.wellbore_name)
                    && Objects.equals(extra_fields, config.extra_fields);
        }

        @Override
        public int hashCode() {
            // Uses the same five fields as `equals`, so equal configs always hash alike.
            return Objects.hash(name, event_type, well_name, wellbore_name, extra_fields);
        }
    }
}
