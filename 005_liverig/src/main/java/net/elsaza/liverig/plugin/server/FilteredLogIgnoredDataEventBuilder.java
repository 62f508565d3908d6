/*
 * Drops index and timestamp values that equal a configured "last change" value, with the
 * thresholds read once from the ignoredData map at construction. The
 * IndexFilteringMultiEventBuilder parent calls acceptTimestamp and acceptIndex to decide what to
 * pass on to the wrapped builder.
 */
package net.elsaza.liverig.plugin.server;

import java.util.Map;

import net.elsaza.liverig.parser.EventBuilder;
import net.elsaza.liverig.parser.IndexFilteringMultiEventBuilder;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import net.elsaza.liverig.units.UnitConverterWithFixup;
import net.elsaza.liverig.plugin.util.MapUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives a a value of lastChangeValue, [lastChangeValueUnit]. Ignores any index value
 * and any timestamp value that is equal to the lastChangeValue index (with considering unit conversion).
 */
public class FilteredLogIgnoredDataEventBuilder extends IndexFilteringMultiEventBuilder {

    @Nullable
    private final Double lastChangeValue;
    @Nullable
    private final String lastChangeUnit;

    public FilteredLogIgnoredDataEventBuilder(@NotNull EventBuilder output, @NotNull Map<String, ?> ignoredData) {
        super(output);
        this.lastChangeValue = MapUtils.getDouble(ignoredData, "lastChangeValue");
        this.lastChangeUnit = MapUtils.getString(ignoredData, "lastChangeValueUnit");
    }

    @Override
    protected boolean acceptTimestamp(long value) {
        // The threshold is cut to a long before comparing, so a lastChangeValue of 1500.9 drops
        // timestamp 1500.
        return lastChangeValue == null || lastChangeValue.longValue() != value;
    }

    @Override
    protected boolean acceptIndex(double indexValue, @NotNull String unit) {
        // Index filtering needs both a value and a unit. Without a unit, every index passes, even
        // when a value is set.
        if (Strings.isNullOrEmpty(lastChangeUnit) || lastChangeValue == null) {
            return true;
        }
        if (lastChangeUnit.equals(unit)) {
            return safeNotEquals(lastChangeValue, indexValue);
        } else {
            // The threshold is converted into the incoming index's unit. If the conversion yields
            // null, the index is rejected, so in an unconvertible unit no index passes.
            Double convertedLastChangeValue = UnitConverterWithFixup.convert(lastChangeValue, lastChangeUnit, unit);
            return convertedLastChangeValue != null && safeNotEquals(convertedLastChangeValue, indexValue);
        }
    }

    @VisibleForTesting
    static boolean safeNotEquals(double a, double b) {
        if (Double.isFinite(a) && Double.isFinite(b)) {
            return a != b;
        }
        return Double.isFinite(a) || Double.isFinite(b);
    }

}
