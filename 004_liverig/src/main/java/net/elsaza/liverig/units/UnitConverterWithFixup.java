/*
 * Wraps UnitConverter so that symbols it does not know are first rewritten by UnitFixup before
 * converting. It also exposes a lookup table that adds, for each fixup key, a Unit derived from
 * the key's rewritten standard unit. The table is built once at class initialisation from
 * UnitConverter's table and UnitFixup's keys.
 */
package net.elsaza.liverig.units;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.elsaza.liverig.plugin.guava.collect.ImmutableMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnitConverterWithFixup {

    private static final Map<String, Unit> knownUnits = loadKnownUnits();

    @Nullable
    public static Double convert(@Nullable Double value,
                                 @Nullable String sourceUnit,
                                 @Nullable String targetUnit) {

        // Only unknown symbols are rewritten. fixupUnitFor may return null when no rewrite exists,
        // and UnitConverter.convert then returns null for a non-null value.
        if (sourceUnit != null && !UnitConverter.isKnownUnit(sourceUnit)) {
            sourceUnit = UnitFixup.fixupUnitFor(sourceUnit);
        }

        if (targetUnit != null && !UnitConverter.isKnownUnit(targetUnit)) {
            targetUnit = UnitFixup.fixupUnitFor(targetUnit);
        }

        return UnitConverter.convert(value, sourceUnit, targetUnit);
    }

    @NotNull
    public static Map<String, Unit> knownUnits() {
        return knownUnits;
    }

    private static Map<String, Unit> loadKnownUnits() {
        Map<String, Unit> knownStandardUnits = UnitConverter.knownUnits();
        Map<String, Unit> knownFixupUnits = convertFixupUnits(knownStandardUnits);
        LinkedHashMap<String, Unit> localKnownUnits = new LinkedHashMap<>(knownFixupUnits);
        // Fixup entries go in first and standard units are put over them, so a symbol present in
        // both resolves to the standard Unit.
        localKnownUnits.putAll(knownStandardUnits);
        return ImmutableMap.copyOf(localKnownUnits);
    }

    private static Map<String , Unit> convertFixupUnits(Map<String, Unit> knownUnits) {
        return UnitFixup.fixupUnits().stream()
                .map(key -> {
                    // Each fixup key is resolved through fixupUnitFor and looked up among the
                    // standard units. Entries are keyed by Unit::name, and Collectors.toMap throws
                    // IllegalStateException if two derived Units share a name.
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
        return (firstConverter != null && secondConverter != null)
                && firstConverter.baseUnit().equals(secondConverter.baseUnit());
    }

    public static boolean canConvert(@Nullable String firstUnit, @Nullable String secondUnit) {
        // Tests convertibility by converting 1.0, so the same fixup and alias rules apply as in
        // convert; a null unit on either side gives false.
        return convert(1.0D, firstUnit, secondUnit) != null;
    }
}
