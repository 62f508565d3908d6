package net.elsaza.liverig.plugin.curves;

import java.util.Map;

import net.elsaza.liverig.plugin.util.MapUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One curve definition, kept in settings by mnemonic: its unit, display color and description,
 * the quantity type ("text" for a text curve), the precision and the valid range of its values.
 * Fields are read and written by Gson under these names.
 */
public class Curve {
    private final String unit;
    private final String color;
    private final String description;
    private final String quantityType;
    private final Double precision;
    private final Double minimum;
    private final Double maximum;

    public Curve(String unit, String color, String description, String quantityType, Double precision) {
        this(unit, color, description, quantityType, precision, null, null);
    }

    public Curve(String unit, String color, String description, String quantityType, Double precision,
                 Double minimum, Double maximum) {
        this.unit = unit;
        this.color = color;
        this.description = description;
        this.quantityType = quantityType;
        this.precision = precision;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    protected Curve(@NotNull Curve curve) {
        this(curve.unit, curve.color, curve.description, curve.quantityType, curve.precision, curve.minimum, curve.maximum);
    }

    /**
     * Reads the fields by name from a settings or request map; missing entries stay null.
     */
    @NotNull
    public static Curve loadFromMap(@NotNull Map<?, ?> map) {
        return new Curve(MapUtils.getString(map, "unit"),
                MapUtils.getString(map, "color"),
                MapUtils.getString(map, "description"),
                MapUtils.getString(map, "quantityType"),
                MapUtils.getDouble(map, "precision"),
                MapUtils.getDouble(map, "minimum"),
                MapUtils.getDouble(map, "maximum"));
    }

    public String unit() {
        return unit;
    }

    @Nullable
    public String color() {
        return color;
    }

    @Nullable
    public String description() {
        return description;
    }

    @Nullable
    public String quantityType() {
        return quantityType;
    }

    @Nullable
    public Double precision() {
        return precision;
    }

    @Nullable
    public Double minimum() {
        return minimum;
    }

    @Nullable
    public Double maximum() {
        return maximum;
    }

    /**
     * A curve is invalid when its range is reversed, that is when its minimum is above its
     * maximum; an open end is allowed.
     */
    public boolean isValid() {
        return minimum == null || maximum == null || minimum <= maximum;
    }

    @Override
    public String toString() {
        return "Curve{unit='" + unit + "', color='" + color + "', description='" + description
                + "', quantityType='" + quantityType + "', precision=" + precision
                + ", minimum=" + minimum + ", maximum=" + maximum + '}';
    }
}
