/*
 * Maps WITS unit names to output unit names, case-insensitively. Four shared tables are built at
 * class load: an empty one, a common one from witsUnits.json, and US and UK tables. The US and UK
 * tables start from the common entries and add their own file's entries. WITSIRTSParser picks one
 * per configured variant and maps each item's unit through it.
 */
package net.elsaza.liverig.parser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import net.elsaza.liverig.plugin.guava.collect.ImmutableMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WITSUnits {
    private final static WITSUnits EMPTY = new WITSUnits(Collections.emptyMap());
    /**
     * Static fields initialize top to bottom, so COMMON must be declared before FPSUS and FPSUK,
     * which copy it.
     */
    private final static WITSUnits COMMON = new WITSUnits(loadPreDefined("witsUnits.json"));
    private final static WITSUnits FPSUS = new WITSUnits(loadPreDefined(COMMON, "witsUnitsUS.json"));
    private final static WITSUnits FPSUK = new WITSUnits(loadPreDefined(COMMON, "witsUnitsUK.json"));

    private final ImmutableMap<String, String> units;

    /**
     * Keys are lower-cased on entry and lookups lower-case their argument, so "M" and "m" find the
     * same value. Values keep their case.
     */
    public WITSUnits(Map<String, String> units) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        for (Map.Entry<String, String> entry : units.entrySet())
            builder.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
        this.units = builder.build();
    }

    public static WITSUnits getPreDefinedEmpty() {
        return EMPTY;
    }

    public static WITSUnits getPreDefinedCommon() {
        return COMMON;
    }

    public static WITSUnits getPreDefinedUS() {
        return FPSUS;
    }

    public static WITSUnits getPreDefinedUK() {
        return FPSUK;
    }

    @Nullable
    public String mapUnit(@NotNull String unit) {
        return units.get(unit.toLowerCase(Locale.ROOT));
    }

    @NotNull
    public Map<String, String> unitMap() {
        return units;
    }

    public boolean isKnownUnit(@NotNull String unit) {
        return units.containsKey(unit.toLowerCase(Locale.ROOT));
    }

    private static Map<String, String> loadPreDefined(WITSUnits common, String filename) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        // Common entries are added first, then the file's own.
        builder.putAll(common.unitMap());
        builder.putAll(loadPreDefined(filename));
        return builder.build();
    }

    private static Map<String, String> loadPreDefined(String filename) {
        // The resource name is relative to this class's package. An IOException is rethrown as
        // ExceptionInInitializerError because this runs during class initialization.
        try (InputStream resource = WITSUnits.class.getResourceAsStream(filename);
             Reader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
            return loadPreDefined(reader);
        }
        catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static Map<String, String> loadPreDefined(Reader reader) {
        Type type = new TypeToken<Map<String, String>>() {}.getType();
        return new Gson().fromJson(reader, type);
    }
}
