/*
 * Wraps UnitConverter so that unit spellings it does not recognise are first rewritten through
 * UnitFixup before converting. At class load it builds one immutable map that holds a Unit for
 * every fixup spelling, built from the standard unit that spelling rewrites to, with the standard
 * units laid over it. The lookup methods (isKnownUnit, isSameBaseUnit) read that combined map.
 * convert and canConvert instead rewrite names and delegate to UnitConverter.
 */
package net.elsaza.liverig.units;

import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnitConverterWithFixup {

    private static final Map<String, Unit> knownUnits = loadKnownUnits();

    @Nullable
    public static Double convert(@Nullable Double value, @Nullable String fromUnit, @Nullable String toUnit) {
        // A name the standard converter already knows is passed through unchanged. Otherwise it is
        // replaced by the fixup result, which is null when UnitFixup has no rewrite for it.
        if (fromUnit != null && !UnitConverter.isKnownUnit(fromUnit)) {
            fromUnit = UnitFixup.fixupUnitFor(fromUnit);
        }
        if (toUnit != null && !UnitConverter.isKnownUnit(toUnit)) {
            toUnit = UnitFixup.fixupUnitFor(toUnit);
        }
        return UnitConverter.convert(value, fromUnit, toUnit);
    }

    @NotNull
    public static Map<String, Unit> knownUnits() {
        return knownUnits;
    }

    private static Map<String, Unit> loadKnownUnits() {
        final Map<String, Unit> knownStandardUnits = UnitConverter.knownUnits();
        final Map<String, Unit> knownFixupUnits = convertFixupUnits(knownStandardUnits);
        // Fixup entries go in first and the standard units are put on top, so a standard unit wins
        // when both use the same name; the insertion order is kept in the immutable copy.
        final LinkedHashMap<String, Unit> localKnownUnits = new LinkedHashMap<>(knownFixupUnits);
        localKnownUnits.putAll(knownStandardUnits);
        return ImmutableMap.copyOf(localKnownUnits);
    }

    private static Map<String, Unit> convertFixupUnits(Map<String, Unit> knownUnits) {
        return UnitFixup.fixupUnits()
                .stream()
                .map(key -> {
                    // The target is found with fixupUnitFor(key), so a key containing a degree
                    // sign or superscript resolves by character rewriting rather than by its table
                    // value.
                    Unit tempUnit = knownUnits.get(UnitFixup.fixupUnitFor(key));
                    return new Unit(tempUnit, key);
                })
                .collect(Collectors.toMap(Unit::name, unit -> unit));
    }

    public static boolean isKnownUnit(@Nullable String unit) {
        return unit != null && knownUnits().containsKey(unit);
    }

    public static boolean isSameBaseUnit(@Nullable String firstUnit, @Nullable String secondUnit) {
        if (firstUnit == null || secondUnit == null) {
            return false;
        }
        Unit firstConverter = knownUnits().get(firstUnit);
        Unit secondConverter = knownUnits().get(secondUnit);

        // Both names must be in the combined map; an unknown name gives false rather than an
        // exception.
        return firstConverter != null && secondConverter != null &&
                firstConverter.baseUnit().equals(secondConverter.baseUnit());
    }

    public static boolean canConvert(@Nullable String firstUnit, @Nullable String secondUnit) {
        // Probes with 1.0 and reports whether the fixup-aware convert produced any result.
        return convert(1.0, firstUnit, secondUnit) != null;
    }

}
