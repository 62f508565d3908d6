package net.elsaza.liverig.units;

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

import net.elsaza.liverig.plugin.guava.collect.ImmutableMap;

/**
 * Maps unit symbols that are not in the standard dictionaries to known unit symbols.
 * <p>
 * Degree signs and middle dots are replaced and superscript digits are turned into plain
 * digits; other symbols are looked up in a fixup table loaded from a resource file.
 */
public class UnitFixup {

    /**
     * This is loaded during class initialization. A missing resource throws
     * ExceptionInInitializerError.
     */
    private static final Map<String, String> fixups = loadFixups();

    private static final Pattern DEG_PATTERN = Pattern.compile("\u00B0", Pattern.LITERAL);

    /**
     * Character replacement takes precedence over the table. For example, "m³" becomes "m3" and
     * "°C" becomes "degC". The result may be null when neither applies.
     */
    public static String fixupUnitFor(String unit) {
        String fixedUnit =
                DEG_PATTERN.matcher(unit).replaceAll("deg")
                        .replace('\u00B7','.')
                        .replace('\u00B9','1')
                        .replace('\u00B2','2')
                        .replace('\u00B3','3');
        // A changed string is returned as is, even if the result is not a known unit, and the
        // table is not consulted.
        if (!fixedUnit.equals(unit)) {
            return fixedUnit;
        }
        return fixups.get(unit);
    }

    /**
     * These are the table keys only. Symbols handled by character replacement are not included.
     */
    static Set<String> fixupUnits() {
        return fixups.keySet();
    }

    private static Map<String, String> loadFixups() {
        try (InputStream resource = UnitFixup.class.getResourceAsStream("talvitroUnitFixup.json");
             Reader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
            return loadFixups(reader);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static Map<String, String> loadFixups(Reader reader) {
        Type type = new TypeToken<Map<String, String>>() {}.getType();
        return ImmutableMap.copyOf(new Gson().<Map<String, String>>fromJson(reader, type));
    }
}
