/*
 * Maps WITS unit codes to output units, ignoring case: keys are lower-cased with the root locale
 * when a table is built and again on every lookup. Four shared tables exist: an empty one, a
 * common one from witsUnits.json, and US and UK tables that each add a regional file on top of the
 * common entries.
 */
package net.elsaza.liverig.parser;

import com.google.common.collect.ImmutableMap;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WITSUnits {
    private static final WITSUnits EMPTY = new WITSUnits(Collections.emptyMap());
    private static final WITSUnits COMMON = new WITSUnits(loadPreDefined("witsUnits.json"));
    /**
     * Must stay below COMMON: static fields initialize in order, and COMMON would still be null
     * here otherwise.
     */
    private static final WITSUnits FPSUS = new WITSUnits(loadPreDefined(COMMON, "witsUnitsUS.json"));
    private static final WITSUnits FPSUK = new WITSUnits(loadPreDefined(COMMON, "witsUnitsUK.json"));
    private final ImmutableMap<String, String> units;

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
        // Returns null for an unknown code; "ABC" and "abc" find the same entry.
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
        // Common entries go in first; a regional file repeating one of their codes, in any case,
        // is rejected as a duplicate here or in the constructor, failing class initialization, so
        // regional files can only add codes.
        builder.putAll(common.unitMap());
        builder.putAll(loadPreDefined(filename));
        return builder.build();
    }

    private static Map<String, String> loadPreDefined(String filename) {
        try (InputStream resource = WITSUnits.class.getResourceAsStream(filename);
             Reader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
            return loadPreDefined(reader);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static Map<String, String> loadPreDefined(Reader reader) {
        Type type = new TypeToken<Map<String, String>>() {}.getType();
        return new Gson().fromJson(reader, type);
    }
}
