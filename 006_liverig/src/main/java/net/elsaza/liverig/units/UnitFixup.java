/*
 * Maps nonstandard unit spellings to ones the converter understands. Character rewrites run first:
 * the degree sign becomes "deg", the middle dot becomes ".", and superscript digits become plain
 * digits. Only when these change nothing is the unit looked up in a JSON string-to-string table,
 * which is loaded once from a classpath resource beside this class.
 */
package net.elsaza.liverig.units;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class UnitFixup {

    private static final Map<String, String> fixups = loadFixups();
    private static final Pattern DEG_PATTERN = Pattern.compile("°", Pattern.LITERAL);

    public static String fixupUnitFor(String unit) {
        String fixedUnit = DEG_PATTERN.matcher(unit)
                .replaceAll("deg")
                .replace('·', '.')
                .replace('¹', '1')
                .replace('²', '2')
                .replace('³', '3');

        // For example "m²" becomes "m2" and is returned at once, without consulting the table and
        // without checking that "m2" is known.
        if (!fixedUnit.equals(unit)) {
            return fixedUnit;
        }

        // Null when the table has no entry for the unit.
        return fixups.get(unit);
    }

    static Set<String> fixupUnits() {
        return fixups.keySet();
    }

    private static Map<String, String> loadFixups() {
        try (final InputStream resource = UnitFixup.class.getResourceAsStream("talvitroUnitFixup.json");
             final Reader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
            return loadFixups(reader);
        } catch (IOException e) {
            // This runs from the static initializer, so a read failure stops the class from
            // loading at all.
            throw new ExceptionInInitializerError(e);
        }
    }

    private static Map<String, String> loadFixups(Reader reader) {
        final Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        // The immutable copy keeps callers of fixupUnits() from changing the table.
        return ImmutableMap.copyOf(new Gson().<Map<String, String>>fromJson(reader, type));
    }
}
