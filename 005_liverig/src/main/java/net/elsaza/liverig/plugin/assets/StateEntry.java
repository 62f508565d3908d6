/*
 * Mutable value object for one state setting: a data payload plus optional source, flags, unit and
 * description, all nullable. equals and hashCode cover all seven fields, so two entries match only
 * when every field is equal, with null matching null. The nested Level enum names the tier a
 * setting belongs to and converts to and from lowercase strings.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class StateEntry {
    private @Nullable Object data;
    private @Nullable String source;
    private @Nullable Boolean log;
    private @Nullable Boolean auto;
    private @Nullable Boolean extra;
    private @Nullable String uom;
    private @Nullable String description;

    public @Nullable Object getData() {
        return data;
    }

    public void setData(@Nullable Object data) {
        this.data = data;
    }

    public @Nullable String getSource() {
        return source;
    }

    public void setSource(@Nullable String source) {
        this.source = source;
    }

    public @Nullable Boolean getLog() {
        return log;
    }

    public void setLog(@Nullable Boolean log) {
        this.log = log;
    }

    public @Nullable Boolean getAuto() {
        return auto;
    }

    public void setAuto(@Nullable Boolean auto) {
        this.auto = auto;
    }

    public @Nullable Boolean getExtra() {
        return extra;
    }

    public void setExtra(@Nullable Boolean extra) {
        this.extra = extra;
    }

    public @Nullable String getUom() {
        return uom;
    }

    public void setUom(@Nullable String uom) {
        this.uom = uom;
    }

    public @Nullable String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares by getClass, so an instance of a subclass never equals a plain StateEntry.
        if (o == null || getClass() != o.getClass()) return false;
        StateEntry that = (StateEntry) o;
        return Objects.equals(data, that.data) &&
            Objects.equals(source, that.source) &&
            Objects.equals(log, that.log) &&
            Objects.equals(auto, that.auto) &&
            Objects.equals(extra, that.extra) &&
            Objects.equals(uom, that.uom) &&
            Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(data, source, log, auto, extra, uom, description);
    }

    @Override
    public String toString() {
        // String fields are printed in single quotes; data and the flags are printed bare.
        return "StateEntry{" +
            "data=" + data +
            ", source='" + source + '\'' +
            ", log=" + log +
            ", auto=" + auto +
            ", extra=" + extra +
            ", uom='" + uom + '\'' +
            ", description='" + description + '\'' +
            '}';
    }

    /**
     * Each level carries a path segment; LEGACY has none, and the state service treats that as
     * having no logged history.
     */
    public enum Level {
        MANUAL("manual"),
        AUTO("auto"),
        LEGACY(null);

        @Nullable
        private final String path;

        Level(@Nullable String path) {
            this.path = path;
        }

        /**
         * Package-private; returns null only for LEGACY.
         */
        @Nullable
        String getPath() {
            return this.path;
        }

        /**
         * Lowercases the constant name, so AUTO gives "auto" and LEGACY gives "legacy", even
         * though LEGACY's path is null.
         */
        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Reverses toString: only "manual", "auto" and "legacy" are accepted, with exact case;
         * null and the empty string both give null; anything else, such as "Manual", throws
         * IllegalArgumentException.
         */
        public static @Nullable Level fromString(@Nullable String string) {
            if (string == null) {
                return null;
            }
            switch (string) {
                case "manual":
                    return MANUAL;
                case "auto":
                    return AUTO;
                case "legacy":
                    return LEGACY;
                case "":
                    return null;
                default:
                    throw new IllegalArgumentException("Invalid level " + string);
            }
        }

    }
}
