/*
 * Builds, once at class initialisation, a table from unit symbol to Unit, and converts values
 * through it by taking a value into the source unit's base unit and then out of that base unit
 * into the target. The table is built in a fixed order. The XML unit dictionary is parsed with
 * StAX, and entries from a JSON resource are put over it. Each unit's sameUnits set is then cut
 * down to symbols with a different base unit. Last, formulas are replaced by those of a second XML
 * dictionary where the two disagree for the same symbol and base unit. A failure to read any
 * resource fails class initialisation, so every other method depends on loading succeeding.
 */
package net.elsaza.liverig.units;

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

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.elsaza.liverig.plugin.guava.collect.ImmutableMap;
import net.elsaza.liverig.plugin.guava.collect.ImmutableSet;
import net.elsaza.liverig.util.XMLInputFactoryFactory;
import net.elsaza.liverig.util.XMLStreamReaderAutoCloseable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class to facilitate the conversion of values from one unit of measure
 * to another.
 * <p>
 * Units are loaded from the POSC/TALVITRO unit dictionary, extended with a set of
 * non-standard units and updated with the conversion formulas of the
 * Energistics Unit of Measure Dictionary.
 * <p>
 * Note, that if the base units of the source and target units differ, the
 * {@link #convert(java.lang.Double, java.lang.String, java.lang.String)} method
 * tries to use sameUnit definitions accordingly.
 */

public class UnitConverter {

    /**
     * Filled by loadPOSCUnits during static initialisation and only read afterwards by the public
     * methods.
     */
    private static final Map<String, Unit> units = loadPOSCUnits();

    /**
     * Convert a value from one unit to another. Returns the converted value or
     * null if the conversion cannot be performed.
     *
     * @param value      the value to convert
     * @param sourceUnit the unit that the value is specified in
     * @param targetUnit the unit that the value should be converted to
     * @return the converted value or null if the conversion cannot be performed
     */
    @Nullable
    public static Double convert(@Nullable Double value,
                                 @Nullable String sourceUnit,
                                 @Nullable String targetUnit) {
        // If the UoM are the same there is no conversion to perform.
        if (value == null
                || (targetUnit != null
                && targetUnit.equals(sourceUnit))) {
            // A null value returns null even for unknown units. Equal non-null unit strings return
            // the value unchanged without checking that the unit exists. A null target does not
            // return here; it reaches the lookups below and yields null.
            return value;
        }

        // A null or unknown symbol on either side means no conversion is possible.
        Unit sourceConverter = sourceUnit != null ? units.get(sourceUnit) : null;
        if (sourceConverter == null) {
            return null;
        }
        Unit targetConverter = targetUnit != null ? units.get(targetUnit) : null;
        if (targetConverter == null) {
            return null;
        }
        // Units with different base units are only convertible through a sameUnits alias of one
        // side whose base unit matches the other side. After cleanSameUnits, every alias listed
        // has a base unit different from its own unit's.
        if (!targetConverter.baseUnit().equals(sourceConverter.baseUnit())) {
            // Look for a same unit of either side whose base unit matches the other side
            boolean found = false;
            // Source-side aliases are tried first. The first alias in set iteration order whose
            // base unit equals the target's replaces the source converter, so when several aliases
            // match, which one wins depends on that order.
            for (String sameUnit : sourceConverter.sameUnits()) {
                Unit sameConverter = units.get(sameUnit);
                if (targetConverter.baseUnit().equals(sameConverter.baseUnit())) {
                    sourceConverter = sameConverter;
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Reached only if no source alias matched. It repeats the search with the target's
                // aliases against the original source base unit.
                for (String sameUnit : targetConverter.sameUnits()) {
                    Unit sameConverter = units.get(sameUnit);
                    if (sameConverter.baseUnit().equals(sourceConverter.baseUnit())) {
                        targetConverter = sameConverter;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // No alias links the two base units, so the conversion is reported as
                    // impossible.
                    return null;
                }
            }
        }

        // Both converters now share a base unit. The result depends only on the formulas held by
        // the two, possibly substituted, Unit objects.
        return targetConverter.convertFromBaseUnit(sourceConverter.convertToBaseUnit(value));
    }

    /**
     * @return an immutable map containing the supported unit symbols mapped to {@link Unit} objects
     */
    @NotNull
    public static Map<String, Unit> knownUnits() {
        // Returns the shared map built with ImmutableMap.copyOf, not a new copy per call.
        return units;
    }

    public static boolean isKnownUnit(@NotNull String unit) {
        // Keys include alias symbols registered while loading and the symbols from the JSON
        // resource, not only catalog symbols.
        return units.containsKey(unit);
    }

    public static boolean isSameBaseUnit(@NotNull String firstUnit,
                                         @NotNull String secondUnit) {
        Unit firstConverter = units.get(firstUnit);
        Unit secondCoverter = units.get(secondUnit);
        // Returns false when either symbol is unknown. Aliases are not consulted, so a pair that
        // convert() can handle through sameUnits may still report false here.
        return (firstConverter != null && secondCoverter != null)
                && firstConverter.baseUnit().equals(secondCoverter.baseUnit());
    }

    private static Map<String, Unit> loadPOSCUnits() {
        // The resource is resolved relative to this class's package. Read and parse errors are
        // rethrown as ExceptionInInitializerError, which leaves the class unusable.
        try (InputStream resource = UnitConverter.class.getResourceAsStream("talvitroUnitDict.xml");
             XMLStreamReaderAutoCloseable reader =
                     XMLInputFactoryFactory.createXMLStreamReader(resource)) {
            return loadPOSCUnits(reader.get());
        } catch (IOException | XMLStreamException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Streaming state machine. holder collects the text of captured child elements of the current
     * UnitOfMeasure, keyed by local name. stringBuilder is non-null only while such text is being
     * collected. sameUnits and quantityTypes gather the current unit's sets, and the Unit is
     * created at the closing UnitOfMeasure tag.
     */
    private static Map<String, Unit> loadPOSCUnits(XMLStreamReader reader) throws XMLStreamException {
        Map<String, Unit> units = new HashMap<>();
        Map<String, String> holder = null;
        // These start as empty immutable sets and become a HashSet only when the first entry
        // arrives, so units without aliases or quantity types keep an empty set.
        Set<String> sameUnits = ImmutableSet.of();
        Set<String> quantityTypes = ImmutableSet.of();
        StringBuilder stringBuilder = null;
        while (reader.hasNext()) {
            reader.next();
            switch (reader.getEventType()) {
                case XMLStreamConstants.START_ELEMENT: {
                    String localName = reader.getLocalName();
                    if ("UnitOfMeasure".equals(localName)) {
                        // quantityTypes is reset when a unit opens, while sameUnits is reset after
                        // each unit closes.
                        quantityTypes = ImmutableSet.of();
                        assert holder == null;
                        holder = new HashMap<>();
                    } else if ("CatalogSymbol".equals(localName)
                            || "Factor".equals(localName)
                            || "Numerator".equals(localName)
                            || "Denominator".equals(localName)
                            || "A".equals(localName)
                            || "B".equals(localName)
                            || "C".equals(localName)
                            || "D".equals(localName)) {
                        assert holder != null;
                        // Text of these elements is stored under the element's local name at its
                        // end tag; for example, the body of Factor becomes holder.get("Factor").
                        stringBuilder = new StringBuilder();
                    } else if ("SameUnit".equals(localName)) {
                        String namingSystem = reader.getAttributeValue("", "namingSystem");
                        if ("POSC".equals(namingSystem) || "TALVITRO".equals(namingSystem)) {
                            if (sameUnits.isEmpty()) {
                                sameUnits = new HashSet<>();
                            }
                            // Only aliases in the POSC or TALVITRO naming systems are kept. Other
                            // naming systems are ignored.
                            sameUnits.add(reader.getAttributeValue("", "uom").intern());
                        }
                    } else if ("QuantityType".equals(localName)) {
                        if (quantityTypes.isEmpty()) {
                            quantityTypes = new HashSet<>();
                        }
                        // getElementText consumes text up to and including the QuantityType end
                        // tag, so that end tag never reaches the END_ELEMENT branch and
                        // stringBuilder stays untouched.
                        quantityTypes.add(reader.getElementText().intern());
                    } else if ("BaseUnit".equals(localName)) {
                        assert holder != null && holder.containsKey("CatalogSymbol") && !holder.containsKey("baseUnit");
                        // A BaseUnit element makes the unit its own base. It relies on
                        // CatalogSymbol having been captured earlier in the same UnitOfMeasure, as
                        // the assertion checks.
                        holder.put("baseUnit", holder.get("CatalogSymbol"));
                    } else if ("ConversionToBaseUnit".equals(localName)) {
                        assert holder != null && holder.containsKey("CatalogSymbol") && !holder.containsKey("baseUnit");
                        // Derived units take their base unit from this attribute; their formula
                        // values arrive later as child elements.
                        String baseUnit = reader.getAttributeValue("", "baseUnit");
                        assert baseUnit != null;
                        holder.put("baseUnit", baseUnit);
                    } else if ("Name".equals(localName) && holder != null) {
                        // Name elements seen while holder is null, that is outside a
                        // UnitOfMeasure, are not captured.
                        stringBuilder = new StringBuilder();
                    }
                    break;
                }
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                    if (stringBuilder != null) {
                        // One element's text can arrive as several CHARACTERS or CDATA events, so
                        // each chunk is appended rather than assigned.
                        stringBuilder.append(reader.getTextCharacters(), reader.getTextStart(),
                                reader.getTextLength());
                    }
                    break;
                case XMLStreamConstants.ENTITY_REFERENCE:
                    if (stringBuilder != null) {
                        // Append the replacement text of the entity reference.
                        stringBuilder.append(reader.getText());
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT: {
                    String localName = reader.getLocalName();
                    if (stringBuilder != null) {
                        // The open capture is closed by the next end tag, and its text is stored
                        // under that tag's local name.
                        holder.put(localName, stringBuilder.toString());
                        stringBuilder = null;
                    } else if ("UnitOfMeasure".equals(localName)) {
                        assert holder != null && holder.containsKey("CatalogSymbol") && holder.containsKey("baseUnit");
                        String baseUnit = holder.get("baseUnit").intern();
                        Unit unit;
                        String name = holder.get("Name");
                        // Formulas are chosen in priority order. A unit that is its own base needs
                        // no formula; otherwise Factor is used, then Numerator with Denominator,
                        // then all four A to D coefficients. A unit with none of these throws
                        // IllegalArgumentException and aborts class initialisation.
                        if (baseUnit.equals(holder.get("CatalogSymbol"))) {
                            unit = new Unit(name, baseUnit, sameUnits, quantityTypes);
                        } else if (holder.containsKey("Factor")) {
                            unit = new Unit(name, baseUnit, sameUnits, quantityTypes,
                                    Double.parseDouble(holder.get("Factor")));
                        } else if (holder.containsKey("Numerator") && holder.containsKey("Denominator")) {
                            unit = new Unit(name, baseUnit, sameUnits, quantityTypes,
                                    Double.parseDouble(holder.get("Numerator")),
                                    Double.parseDouble(holder.get("Denominator")));
                        } else if (holder.containsKey("A") && holder.containsKey("B")
                                && holder.containsKey("C") && holder.containsKey("D")) {
                            unit = new Unit(name, baseUnit, sameUnits, quantityTypes,
                                    Double.parseDouble(holder.get("A")), Double.parseDouble(holder.get("B")),
                                    Double.parseDouble(holder.get("C")), Double.parseDouble(holder.get("D")));
                        } else {
                            throw new IllegalArgumentException("Invalid unit conversion formula");
                        }
                        // The unit's own symbol is put unconditionally, so it replaces an entry
                        // that an earlier unit registered for it as an alias.
                        units.put(holder.get("CatalogSymbol").intern(), unit);

                        // Map each of the sameUnits to this unit as well, unless a definition
                        // for that symbol has already been loaded.
                        holder = null;
                        // Aliases never overwrite an existing key. An alias whose symbol is
                        // defined by its own UnitOfMeasure later still gets replaced by that
                        // definition at its own put.
                        for (String sameUnit : sameUnits) {
                            // On a conflict the first defined unit is kept
                            if (!units.containsKey(sameUnit)) {
                                units.put(sameUnit, unit);
                            }
                        }
                        // The next UnitOfMeasure starts from a fresh empty set instead of adding
                        // to the set just passed to the Unit.
                        sameUnits = ImmutableSet.of();
                    }
                    break;
                }
                default:
                    break;
            }
        }
        assert units.size() == 1293;

        // Order matters. JSON units are added before alias cleaning so their aliases are cleaned
        // too, and the Energistics update runs last while keeping the cleaned alias and quantity
        // type sets.
        return ImmutableMap.copyOf(updateUnitConversions(cleanSameUnits(addNonstandardUnits(units))));
    }

    private static Map<String, Unit> addNonstandardUnits(Map<String, Unit> units) {
        // Non-standard units are loaded from a separate file.
        units.putAll(loadNonStandardUnits());
        return units;
    }

    /**
     * Example: a unit whose sameUnits lists its own symbol, another symbol with the same base
     * unit, and a symbol with another base unit keeps only the last one. Replacing values with
     * entry.setValue during iteration is allowed because no keys are added or removed.
     */
    private static Map<String, Unit> cleanSameUnits(Map<String, Unit> units) {
        // Keep only the sameUnits that are other symbols with a different base unit
        for (Map.Entry<String, Unit> entry : units.entrySet()) {
            String name = entry.getKey();
            Unit unit = entry.getValue();
            Set<String> sameUnits = unit.sameUnits();
            Set<String> quantityTypes = unit.quantityTypes();
            Set<String> cleanSameUnits = ImmutableSet.of();
            if (sameUnits.isEmpty()) {
                // skip the units that don't have any sameUnit mapped.
                continue;
            }
            for (String sameUnit : sameUnits) {
                if (name.equals(sameUnit)) {
                    continue;
                }
                // Each alias is expected to be a key in the table by now, since the XML loader
                // registers aliases as keys.
                assert units.containsKey(sameUnit);
                if (units.get(sameUnit).baseUnit().equals(unit.baseUnit())) {
                    continue;
                }
                if (cleanSameUnits.isEmpty()) {
                    cleanSameUnits = new HashSet<>();
                }
                cleanSameUnits.add(sameUnit);
            }
            // A unit whose aliases are all dropped ends with an empty, immutable sameUnits set.
            entry.setValue(new Unit(unit, ImmutableSet.copyOf(cleanSameUnits), ImmutableSet.copyOf(quantityTypes)));
        }
        return units;
    }

    /**
     * A replacement happens only for a symbol present in both maps whose base units are equal and
     * whose formulas isSameFormula reports as different. The new Unit is built from the
     * Energistics unit but keeps the existing aliases and quantity types. Symbols whose base units
     * differ keep their original formula.
     */
    private static Map<String, Unit> updateUnitConversions(Map<String, Unit> units) {
        Map<String, Unit> energisticsUnits = loadEnergisticsUnits();

        // Use the Energistics formula where it differs for a unit with the same base unit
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
        // Failures are handled the same way as for the main dictionary: they become
        // ExceptionInInitializerError.
        try (InputStream resource = UnitConverter.class.getResourceAsStream("Energistics_Unit_of_Measure_Dictionary_V1.0.xml");
             XMLStreamReaderAutoCloseable reader =
                     XMLInputFactoryFactory.createXMLStreamReader(resource)) {
            return loadEnergisticsUnits(reader.get());
        } catch (IOException | XMLStreamException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Uses the same streaming approach as the POSC parser, for the unit, symbol, baseUnit, isBase,
     * name and A to D elements. symbol, baseUnit and the coefficients are captured only inside a
     * unit. The resulting units carry no aliases or quantity types.
     */
    private static Map<String, Unit> loadEnergisticsUnits(XMLStreamReader reader) throws XMLStreamException {
        Map<String, Unit> units = new HashMap<>();
        Map<String, String> holder = null;
        StringBuilder stringBuilder = null;
        while (reader.hasNext()) {
            reader.next();
            switch (reader.getEventType()) {
                case XMLStreamConstants.START_ELEMENT: {
                    String localName = reader.getLocalName();
                    if ("unit".equals(localName)) {
                        assert holder == null;
                        holder = new HashMap<>();
                    } else if (holder != null && ("symbol".equals(localName)
                            || "baseUnit".equals(localName)
                            || "A".equals(localName)
                            || "B".equals(localName)
                            || "C".equals(localName)
                            || "D".equals(localName))) {
                        stringBuilder = new StringBuilder();

                    } else if ("isBase".equals(localName)) {
                        assert holder != null && holder.containsKey("symbol") && !holder.containsKey("baseUnit");
                        // isBase marks a unit as its own base and must come after symbol within
                        // the same unit.
                        holder.put("baseUnit", holder.get("symbol"));
                    } else if ("name".equals(localName) && holder != null) {
                        stringBuilder = new StringBuilder();
                    }
                    break;
                }
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                    if (stringBuilder != null) {
                        stringBuilder.append(reader.getTextCharacters(), reader.getTextStart(),
                                reader.getTextLength());
                    }
                    break;
                case XMLStreamConstants.ENTITY_REFERENCE:
                    if (stringBuilder != null) {
                        // Append the replacement text of the entity reference.
                        stringBuilder.append(reader.getText());
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT: {
                    String localName = reader.getLocalName();
                    if (stringBuilder != null) {
                        holder.put(localName, stringBuilder.toString());
                        stringBuilder = null;
                    } else if ("unit".equals(localName)) {
                        assert holder != null && holder.containsKey("symbol") && holder.containsKey("baseUnit");
                        String baseUnit = holder.get("baseUnit").intern();
                        Unit unit;
                        String name = holder.get("name");
                        // Only self-based units, or units with all four A to D coefficients, are
                        // accepted; any other unit throws IllegalArgumentException.
                        if (baseUnit.equals(holder.get("symbol"))) {
                            unit= new Unit(name, baseUnit, ImmutableSet.of(), ImmutableSet.of());
                        }
                        else if (holder.containsKey("A") && holder.containsKey("B")
                                && holder.containsKey("C") && holder.containsKey("D")) {
                            unit= new Unit(name, baseUnit, ImmutableSet.of(), ImmutableSet.of(),
                                    parseEnergisticsDouble(holder.get("A")), parseEnergisticsDouble(holder.get("B")),
                                    parseEnergisticsDouble(holder.get("C")), parseEnergisticsDouble(holder.get("D")));
                        } else {
                            throw new IllegalArgumentException("Invalid unit conversion formula");
                        }
                        units.put(holder.get("symbol").intern(), unit);
                        holder = null;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return ImmutableMap.copyOf(units);
    }

    private static Map<String, Unit> loadNonStandardUnits() {
        // The JSON is read as UTF-8.
        try (InputStream resource = UnitConverter.class.getResourceAsStream("talvitroNonStandardUnits.json");
             Reader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
            return loadNonStandardUnits(reader);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static Map<String, Unit> loadNonStandardUnits(Reader reader) {
        Type type = new TypeToken<Map<String, Unit>>() {}.getType();
        // Gson builds the Unit objects reflectively from a JSON object keyed by unit symbol.
        return new Gson().fromJson(reader, type);
    }

    /**
     * Accepts the literal coefficient tokens PI, 2*PI and 4*PI; for example, "2*PI" becomes about
     * 6.2832. Any other text goes to Double.parseDouble, which throws NumberFormatException for
     * other expressions.
     */
    private static double parseEnergisticsDouble(String value) {
        if ("PI".equals(value)) {
            return Math.PI;
        }
        if ("2*PI".equals(value)) {
            return 2.0d * Math.PI;
        }
        if ("4*PI".equals(value)) {
            return 4.0d * Math.PI;
        }
        return Double.parseDouble(value);
    }
}
