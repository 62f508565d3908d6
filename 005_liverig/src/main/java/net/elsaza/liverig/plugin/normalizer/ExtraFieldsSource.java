package net.elsaza.liverig.plugin.normalizer;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supplies the well names and extra fields that a normalizer adds to each canonical event.
 */
public interface ExtraFieldsSource {
    /**
     * Puts the extra fields into output; input is the raw event being normalized.
     */
    void putExtra(@NotNull Map<String, Object> input, @NotNull Map<String, Object> output);

    @NotNull
    Extra getExtra();

    /**
     * The well name, wellbore name and extra value of a source; subclasses carry more fields.
     */
    class Extra {
        @Nullable
        private final String wellName;
        @Nullable
        private final String wellboreName;
        @Nullable
        private final Object extra;

        public Extra(@Nullable String wellName, @Nullable String wellboreName, @Nullable Object extra) {
            this.wellName = wellName;
            this.wellboreName = wellboreName;
            this.extra = extra;
        }

        @Nullable
        public String getWellName() {
            return wellName;
        }

        @Nullable
        public String getWellboreName() {
            return wellboreName;
        }

        @Nullable
        public Object getExtra() {
            return extra;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Extra that = (Extra) o;
            return Objects.equals(wellName, that.wellName) &&
                    Objects.equals(wellboreName, that.wellboreName) &&
                    Objects.equals(extra, that.extra);
        }

        @Override
        public int hashCode() {
            return Objects.hash(wellName, wellboreName, extra);
        }
    }
}
