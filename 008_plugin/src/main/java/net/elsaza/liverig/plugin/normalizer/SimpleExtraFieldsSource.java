/*
 * Holds a fixed well name, wellbore name and an extra value of any type, and copies whichever of
 * them are non-null into the output map; the input map is never read. Equality, hash code and text
 * form all come from the single wrapped Extra object.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleExtraFieldsSource implements ExtraFieldsSource {


    @NotNull
    private final Extra extra;

    public SimpleExtraFieldsSource(@Nullable String well_name,
                                   @Nullable String wellbore_name,
                                   @Nullable Object extra) {
        // All three values are kept together in one Extra, which equals and hashCode compare as a
        // whole.
        this.extra = new Extra(well_name, wellbore_name, extra);
    }

    @Override
    public void putExtra(@NotNull Map<String, Object> input, @NotNull Map<String, Object> output) {
        // Null fields are skipped rather than written, so any existing output key of that name
        // stays as it was. For example, only a well name set adds just "well_name".
        if (extra.getWellName() != null) {
            output.put("well_name", extra.getWellName());
        }
        if (extra.getWellboreName() != null) {
            output.put("wellbore_name", extra.getWellboreName());
        }
        if (extra.getExtra() != null) {
            output.put("extra", extra.getExtra());
        }
    }

    @NotNull
    @Override
    public Extra getExtra() {
        return extra;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SimpleExtraFieldsSource that = (SimpleExtraFieldsSource) o;
        return Objects.equals(extra, that.extra);
    }

    @Override
    public int hashCode() {
        return Objects.hash(extra);
    }

    @Override
    public String toString() {
        // The label reads ExtraFieldsSource rather than this class's name.
        return "ExtraFieldsSource{" +
                "well_name='" + extra.getWellName() + '\'' +
                ", wellbore_name='" + extra.getWellboreName() + '\'' +
                ", extra=" + extra.getExtra() +
                '}';
    }
}
