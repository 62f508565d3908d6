/*
 * Looks up rig configurations: get returns the Config for one rig name, or null, and entries
 * returns every name-to-Config pairing as a non-null map. Config holds one rig's name, event type,
 * well and wellbore names, plus a map of extra fields. Its four string fields are never null,
 * while extra_fields may be.
 */
package net.elsaza.liverig.plugin.rigs;

import java.util.Map;
import java.util.Objects;

import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RigRegistry {

    @Nullable
    Config get(String name);

    @NotNull
    Map<String, Config> entries();

    /**
     * Immutable value holder. equals uses an exact class match, so an instance of a subclass never
     * equals a plain Config.
     */
    class Config {
        private final String name;
        private final String event_type;
        private final String well_name;
        private final String wellbore_name;
        private final Map<?, ?> extra_fields;

        public Config(String name, String event_type, String well_name, String wellbore_name, Map<?, ?> extra_fields) {

            // Strings.nullToEmpty turns null into "", so the four string accessors never return
            // null. A Config built with a null name equals one built with "".
            this.name = Strings.nullToEmpty(name);
            this.event_type = Strings.nullToEmpty(event_type);
            this.well_name = Strings.nullToEmpty(well_name);
            this.wellbore_name = Strings.nullToEmpty(wellbore_name);
            // Kept as given with no null check. extra_fields() can return null, and equals and
            // hashCode handle that through java.util.Objects.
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
            if (o == null || getClass() != o.getClass()) return false;
            Config config = (Config) o;
            return Objects.equals(name, config.name) &&
                    Objects.equals(event_type, config.event_type) &&
                    Objects.equals(well_name, config.well_name) &&
                    Objects.equals(wellbore_name, config.wellbore_name) &&
                    Objects.equals(extra_fields, config.extra_fields);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, event_type, well_name, wellbore_name, extra_fields);
        }

    }
}
