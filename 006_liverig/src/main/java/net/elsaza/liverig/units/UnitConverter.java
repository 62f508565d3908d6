/*
 * Converts numeric values between unit symbols using a table built once when the class loads. The
 * table starts from the POSC dictionary XML; the non-standard JSON units are laid over it; each
 * unit's alias set is then cut down to aliases with a different base unit; and wherever the
 * Energistics dictionary gives a different formula on the same base unit, its formula replaces the
 * existing one. The result is frozen as an immutable map. convert takes a value to the source
 * unit's base and back out through the target unit, using aliases to bridge differing base units.
 */
package net.elsaza.liverig.units;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.elsaza.liverig.util.XMLInputFactoryFactory;
import net.elsaza.liverig.util.XMLStreamReaderAutoCloseable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnitConverter {
    /**
     * Filled during class initialization. Any load failure surfaces as
     * ExceptionInInitializerError, and the class cannot be used after that.
     */
    private static final Map<String, Unit> units = loadPOSCUnits();

    @Nullable
    public static Double convert(@Nullable Double value, @Nullable String sourceUnit, @Nullable String targetUnit) {
        // A null value returns null. Identical unit strings return the value unchanged without any
        // table lookup, so even an unknown unit converts to itself.
        if (value == null || (targetUnit != null && targetUnit.equals(sourceUnit))) {
            return value;
        }

        // A null or unknown source or target unit yields null instead of throwing.
        Unit sourceConverter = sourceUnit != null ? units.get(sourceUnit) : null;
        if (sourceConverter == null) {
            return null;
        }

        Unit targetConverter = targetUnit != null ? units.get(targetUnit) : null;
        if (targetConverter == null) {
            return null;
        }

        // When the base units differ, the source's aliases are tried first for one whose base
        // matches the target's base, then the target's aliases for one whose base matches the
        // source's base. The first match replaces that side's converter. Only one side is ever
        // swapped, so a pair that would need an alias on both sides returns null.
        if (!targetConverter.baseUnit().equals(sourceConverter.baseUnit())) {
            boolean found = false;

            // cleanSameUnits keeps only aliases whose base unit differs from their owner's, so
            // these loops see only cross-base candidates.
            for (String sameUnit : sourceConverter.sameUnits()) {
                Unit sameConverter = units.get(sameUnit);

                if (targetConverter.baseUnit().equals(sameConverter.baseUnit())) {
                    sourceConverter = sameConverter;
                    found = true;
                    break;
                }
            }

            if (!found) {
                for (String sameUnit : targetConverter.sameUnits()) {
                    Unit sameConverter = units.get(sameUnit);

                    if (sameConverter.baseUnit().equals(sourceConverter.baseUnit())) {
                        targetConverter = sameConverter;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    return null;
                }
            }
        }

        // Converts through the shared base. With source factor 2 and target factor 4, the value 3
        // becomes base 6, and then 6 / 4 = 1.5.
        double base = sourceConverter.convertToBaseUnit(value);
        return targetConverter.convertFromBaseUnit(base);
    }

    @NotNull
    public static Map<String, Unit> knownUnits() {
        return units;
    }

    public static boolean isKnownUnit(@NotNull String unit) {
        return units.containsKey(unit);
    }

    /**
     * Compares only the direct base units and ignores aliases, so it can return false for a pair
     * that convert still handles. An unknown unit on either side gives false.
     */
    public static boolean isSameBaseUnit(@NotNull String firstUnit, @NotNull String secondUnit) {
        Unit firstConverter = units.get(firstUnit);
        Unit secondCoverter = units.get(secondUnit);

        return firstConverter != null && secondCoverter != null && firstConverter.baseUnit().equals(secondCoverter.baseUnit());
    }

    /**
     * I/O and XML errors are rethrown as ExceptionInInitializerError because this runs from the
     * static initializer.
     */
    private static Map<String, Unit> loadPOSCUnits() {
        try (InputStream resource = UnitConverter.class.getResourceAsStream("talvitroUnitDict.xml");
             XMLStreamReaderAutoCloseable reader = XMLInputFactoryFactory.createXMLStreamReader(resource)
        ) {
            return loadPOSCUnits(reader.get());
        } catch (IOException | XMLStreamException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Parses the stream as a small state machine. holder collects the text fields of the current
     * UnitOfMeasure, stringBuilder is non-null only while a captured text element is open, and
     * sameUnits and quantityTypes gather that unit's aliases and quantity types. The finished map
     * then passes through addNonstandardUnits, cleanSameUnits and updateUnitConversions in that
     * order, so alias cleanup and formula updates also cover the non-standard entries.
     */
    private static Map<String, Unit> loadPOSCUnits(XMLStreamReader reader) throws XMLStreamException {
        Map<String, Unit> units = new HashMap<>();

        Map<String, String> holder = null;
        // Both start as the shared empty immutable set, which rejects add, so each is replaced by
        // a HashSet on its first addition. Units with no aliases or no quantity types keep the
        // shared empty set.
        Set<String> sameUnits = ImmutableSet.of();
        Set<String> quantityTypes = ImmutableSet.of();
        StringBuilder stringBuilder = null;

        while (reader.hasNext()) {
            reader.next();

            switch (reader.getEventType()) {
                case XMLStreamReader.START_ELEMENT: {
                    String localName = reader.getLocalName();
                    if ("UnitOfMeasure".equals(localName)) {
                        // Quantity types are reset when a unit starts, whereas sameUnits is reset
                        // only after a unit has been stored.
                        quantityTypes = ImmutableSet.of();

                        assert holder == null;
                        holder = new HashMap<>();
                    } else if ("CatalogSymbol".equals(localName) || "Factor".equals(localName) || "Numerator".equals(localName) || "Denominator".equals(localName) || "A".equals(localName) || "B".equals(localName) || "C".equals(localName) || "D".equals(localName)) {
                        // The text of these leaf elements is buffered and stored under the
                        // element's local name at its end tag; for example, Factor text is stored
                        // in holder under "Factor".
                        assert holder != null;
                        stringBuilder = new StringBuilder();
                    } else if ("SameUnit".equals(localName)) {
                        // Only aliases from the POSC or TALVITRO naming systems are kept. Symbols
                        // are interned so that repeated names share one String instance.
                        String namingSystem = reader.getAttributeValue("", "namingSystem");
                        if ("POSC".equals(namingSystem) || "TALVITRO".equals(namingSystem)) {
                            if (sameUnits.isEmpty()) {
                                sameUnits = new HashSet<>();
                            }

                            sameUnits.add(reader.getAttributeValue("", "uom").intern());
                        }
                    } else if ("QuantityType".equals(localName)) {
                        if (quantityTypes.isEmpty()) {
                            quantityTypes = new HashSet<>();
                        }

                        // getElementText reads up to and consumes the matching end tag, so the
                        // END_ELEMENT branch never sees a QuantityType.
                        quantityTypes.add(reader.getElementText().intern());
                    } else if ("BaseUnit".equals(localName)) {
                        // A BaseUnit marker makes the unit its own base. CatalogSymbol must
                        // already have been read at this point, so the order of elements matters.
                        assert holder != null && holder.containsKey("CatalogSymbol") && !holder.containsKey("baseUnit");
                        holder.put("baseUnit", holder.get("CatalogSymbol"));
                    } else if ("ConversionToBaseUnit".equals(localName)) {
                        assert holder != null && holder.containsKey("CatalogSymbol") && !holder.containsKey("baseUnit");
                        // A derived unit names its base in the baseUnit attribute of
                        // ConversionToBaseUnit.
                        String baseUnit = reader.getAttributeValue("", "baseUnit");
                        assert baseUnit != null;
                        holder.put("baseUnit", baseUnit);
                    } else if ("Name".equals(localName) && holder != null) {
                        // Name is captured only inside a unit; Name elements outside a unit are
                        // skipped because holder is null.
                        stringBuilder = new StringBuilder();
                    }

                    break;
                }

                case XMLStreamReader.END_ELEMENT: {
                    String localName = reader.getLocalName();
                    // Any end tag closes a pending text capture. This works because the captured
                    // elements contain only text.
                    if (stringBuilder != null) {
                        holder.put(localName, stringBuilder.toString());
                        stringBuilder = null;
                    } else if ("UnitOfMeasure".equals(localName) || "QuantityTypes".equals(localName)) {
                        // The unit is built when either UnitOfMeasure or QuantityTypes closes,
                        // from whatever holder has collected by then.
                        assert holder != null && holder.containsKey("CatalogSymbol") && holder.containsKey("baseUnit");

                        String baseUnit = holder.get("baseUnit").intern();

                        Unit unit;
                        String name = holder.get("Name");

                        // A unit that is its own base gets the identity factor 1. Otherwise Factor
                        // takes precedence over Numerator/Denominator, which takes precedence over
                        // the four A–D coefficients, and any other combination aborts loading.
                        if (baseUnit.equals(holder.get("CatalogSymbol"))) {
                            unit = new Unit(name, baseUnit, sameUnits, quantityTypes);
                        } else if (holder.containsKey("Factor")) {
                            unit = new Unit(name, baseUnit, sameUnits, quantityTypes, Double.parseDouble(holder.get("Factor")));
                        } else if (holder.containsKey("Numerator") && holder.containsKey("Denominator")) {
                            unit = new Unit(name, baseUnit, sameUnits, quantityTypes, Double.parseDouble(holder.get("Numerator")), Double.parseDouble(holder.get("Denominator")));
                        } else if (holder.containsKey("A") && holder.containsKey("B") && holder.containsKey("C") && holder.containsKey("D")) {
                            unit = new Unit(name, baseUnit, sameUnits, quantityTypes, Double.parseDouble(holder.get("A")), Double.parseDouble(holder.get("B")), Double.parseDouble(holder.get("C")), Double.parseDouble(holder.get("D")));
                        } else {
                            throw new IllegalArgumentException("Invalid unit conversion formula");
                        }

                        // The catalog symbol always takes its slot, overwriting any earlier entry.
                        // Aliases are added only where no key exists yet, so the first unit to
                        // claim an alias keeps it.
                        units.put(holder.get("CatalogSymbol").intern(), unit);
                        holder = null;

                        for (String sameUnit : sameUnits) {
                            if (!units.containsKey(sameUnit)) {
                                units.put(sameUnit, unit);
                            }
                        }
                        // Because the reset happens here rather than at the next start tag, any
                        // SameUnit elements seen before the next UnitOfMeasure attach to that next
                        // unit.
                        sameUnits = ImmutableSet.of();
                    }
                    break;
                }

                case XMLStreamReader.CHARACTERS:
                case XMLStreamReader.CDATA: {
                    if (stringBuilder != null) {
                        // Text can arrive in several chunks. getTextCharacters exposes the
                        // reader's buffer only until the next event, so the slice is copied at
                        // once.
                        stringBuilder.append(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
                    }
                    break;
                }

                case XMLStreamReader.ENTITY_REFERENCE: {
                    if (stringBuilder != null) {
                        // Handles readers that report entity references instead of replacing them,
                        // by appending the replacement text.
                        stringBuilder.append(reader.getText());
                    }
                    break;
                }
            }
        }

        assert units.size() == 1293;

        return ImmutableMap.copyOf(updateUnitConversions(cleanSameUnits(addNonstandardUnits(units))));
    }

    private static Map<String, Unit> addNonstandardUnits(Map<String, Unit> units) {
        // putAll lets a non-standard entry replace a dictionary entry that has the same symbol.
        units.putAll(loadNonStandardUnits());
        return units;
    }

    /**
     * Rebuilds each unit so that its aliases are limited to those naming another key with a
     * different base unit; both sets are frozen as immutable copies. For a unit on base P, an
     * alias on base P is dropped and an alias on base Q is kept. Each entry gets its own new Unit,
     * so aliases that shared one object now hold separate copies. Entries with no aliases keep
     * their Unit unchanged.
     */
    private static Map<String, Unit> cleanSameUnits(Map<String, Unit> units) {
        for (Map.Entry<String, Unit> entry : units.entrySet()) {
            String name = entry.getKey();
            Unit unit = entry.getValue();

            Set<String> sameUnits = unit.sameUnits();
            Set<String> quantityTypes = unit.quantityTypes();
            Set<String> cleanSameUnits = ImmutableSet.of();

            if (sameUnits.isEmpty()) {
                continue;
            }

            for (String sameUnit : sameUnits) {
                if (name.equals(sameUnit)) {
                    continue;
                }

                assert units.containsKey(sameUnit);

                if (units.get(sameUnit).baseUnit().equals(unit.baseUnit())) {
                    continue;
                }

                if (cleanSameUnits.isEmpty()) {
                    cleanSameUnits = new HashSet<>();
                }

                cleanSameUnits.add(sameUnit);
            }

            entry.setValue(new Unit(unit, ImmutableSet.copyOf(cleanSameUnits), ImmutableSet.copyOf(quantityTypes)));
        }

        return units;
    }

    /**
     * Where the Energistics dictionary has the same symbol on the same base unit but with
     * different coefficients, its formula and name replace the existing ones, while the alias and
     * quantity-type sets are kept. Entries whose base unit differs are left untouched, so this
     * step never changes any unit's base.
     */
    private static Map<String, Unit> updateUnitConversions(Map<String, Unit> units) {
        Map<String, Unit> energisticsUnits = loadEnergisticsUnits();

        for (Map.Entry<String, Unit> entry : units.entrySet()) {
            String name = entry.getKey();
            Unit unit = entry.getValue();

            Unit energisticsUnit = energisticsUnits.get(name);
            if (energisticsUnit != null && unit.baseUnit().equals(energisticsUnit.baseUnit()) && !unit.isSameFormula(energisticsUnit)) {
                entry.setValue(new Unit(energisticsUnit, unit.sameUnits(), unit.quantityTypes()));
                assert unit.baseUnit().equals(entry.getValue().baseUnit());
            }
        }

        return units;
    }

    private static Map<String, Unit> loadEnergisticsUnits() {
        try (InputStream resource = UnitConverter.class.getResourceAsStream("Energistics_Unit_of_Measure_Dictionary_V1.0.xml");
             XMLStreamReaderAutoCloseable reader = XMLInputFactoryFactory.createXMLStreamReader(resource)
        ) {
            return loadEnergisticsUnits(reader.get());
        } catch (IOException | XMLStreamException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Uses the same state-machine parse as the POSC loader, adapted to this layout: unit, symbol,
     * name and baseUnit text, plus an isBase marker. These units get empty alias and quantity-type
     * sets because only their formulas are used.
     */
    private static Map<String, Unit> loadEnergisticsUnits(XMLStreamReader reader) throws XMLStreamException {
        Map<String, Unit> units = new HashMap<>();

        Map<String, String> holder = null;
        StringBuilder stringBuilder = null;

        while (reader.hasNext()) {
            reader.next();

            switch (reader.getEventType()) {
                case XMLStreamReader.START_ELEMENT: {
                    String localName = reader.getLocalName();

                    if ("unit".equals(localName)) {
                        assert holder == null;
                        holder = new HashMap<>();
                    } else if (holder != null && ("symbol".equals(localName) || "baseUnit".equals(localName) || "A".equals(localName) || "B".equals(localName) || "C".equals(localName) || "D".equals(localName))) {
                        // Here baseUnit is a text element, captured into holder in the same way as
                        // the coefficients.
                        stringBuilder = new StringBuilder();
                    } else if ("isBase".equals(localName)) {
                        // isBase makes the unit its own base; as before, symbol must already have
                        // been read.
                        assert holder != null && holder.containsKey("symbol") && !holder.containsKey("baseUnit");
                        holder.put("baseUnit", holder.get("symbol"));
                    } else if ("name".equals(localName) && holder != null) {
                        stringBuilder = new StringBuilder();
                    }

                    break;
                }

                case XMLStreamReader.END_ELEMENT: {
                    String localName = reader.getLocalName();
                    if (stringBuilder != null) {
                        holder.put(localName, stringBuilder.toString());
                        stringBuilder = null;
                    } else if ("unit".equals(localName)) {
                        assert holder != null && holder.containsKey("symbol") && holder.containsKey("baseUnit");

                        String baseUnit = holder.get("baseUnit").intern();

                        Unit unit;
                        String name = holder.get("name");

                        // Only identity formulas or full A–D formulas are accepted. The
                        // coefficients may be PI expressions.
                        if (baseUnit.equals(holder.get("symbol"))) {
                            unit = new Unit(name, baseUnit, ImmutableSet.of(), ImmutableSet.of());
                        } else if (holder.containsKey("A") && holder.containsKey("B") && holder.containsKey("C") && holder.containsKey("D")) {
                            unit = new Unit(name, baseUnit, ImmutableSet.of(), ImmutableSet.of(), parseEnergisticsDouble(holder.get("A")), parseEnergisticsDouble(holder.get("B")), parseEnergisticsDouble(holder.get("C")), parseEnergisticsDouble(holder.get("D")));
                        } else {
                            throw new IllegalArgumentException("Invalid unit conversion formula");
                        }

                        units.put(holder.get("symbol").intern(), unit);

                        holder = null;
                    }
                    break;
                }

                case XMLStreamReader.CHARACTERS:
                case XMLStreamReader.CDATA: {
                    if (stringBuilder != null) {
                        stringBuilder.append(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
                    }
                    break;
                }

                case XMLStreamReader.ENTITY_REFERENCE: {
                    if (stringBuilder != null) {
                        stringBuilder.append(reader.getText());
                    }
                    break;
                }
            }
        }

        return ImmutableMap.copyOf(units);
    }

    private static Map<String, Unit> loadNonStandardUnits() {
        try (InputStream resource = UnitConverter.class.getResourceAsStream("talvitroNonStandardUnits.json");
             Reader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)
        ) {
            return loadNonStandardUnits(reader);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Gson fills the Unit fields by name (name, baseUnit, a, b, c, d, sameUnits, quantityTypes),
     * and the JSON object's keys become the table keys.
     */
    private static Map<String, Unit> loadNonStandardUnits(Reader reader) {
        Type type = new TypeToken<Map<String, Unit>>() {
        }.getType();

        return new Gson().fromJson(reader, type);
    }

    /**
     * Accepts PI, 2*PI and 4*PI; for example, "2*PI" gives about 6.2832. Any other value must be a
     * plain decimal, or Double.parseDouble throws NumberFormatException.
     */
    private static double parseEnergisticsDouble(String value) {
        if ("PI".equals(value)) {
            return Math.PI;
        } else if ("2*PI".equals(value)) {
            return 2 * Math.PI;
        } else if ("4*PI".equals(value)) {
            return 4 * Math.PI;
        }

        return Double.parseDouble(value);
    }
}
