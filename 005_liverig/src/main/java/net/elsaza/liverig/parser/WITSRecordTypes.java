/*
 * Holds the table of WITS item definitions, keyed by record code followed by item code. A shared
 * instance is built once from the bundled witsPreDefinedRecords.json when the class initializes.
 * Parsers look items up by record and item, and ItemType carries each definition's mnemonics, type
 * and units as read from JSON.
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
import java.util.Collection;
import java.util.List;

import net.elsaza.liverig.plugin.guava.collect.ImmutableMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WITSRecordTypes {
    /**
     * Built during class initialization, so an IOException while reading surfaces as
     * ExceptionInInitializerError on first use of the class.
     */
    private final static WITSRecordTypes PREDEFINED = new WITSRecordTypes(loadPreDefined());

    private final ImmutableMap<String, ItemType> items;

    public WITSRecordTypes(Collection<ItemType> items) {
        ImmutableMap.Builder<String, ItemType> builder = ImmutableMap.builder();
        // The key is the plain concatenation, so record "01" and item "08" are stored under
        // "0108", the same form getItem(String) expects.
        for (ItemType item : items)
            builder.put(item.getRecord() + item.getItem(), item);
        this.items = builder.build();
    }

    public static WITSRecordTypes getPreDefined() {
        return PREDEFINED;
    }

    @Nullable
    public ItemType getItem(@NotNull String record, @NotNull String item) {
        // Returns null for pairs not in the table, and WITSIRTSParser then builds a placeholder
        // definition.
        return getItem(record + item);
    }

    @Nullable
    public ItemType getItem(@NotNull String key) {
        return items.get(key);
    }

    @NotNull
    public Collection<ItemType> getItems() {
        return items.values();
    }

    private static List<ItemType> loadPreDefined() {
        // The resource name is relative to this class's package.
        try (InputStream resource = WITSRecordTypes.class.getResourceAsStream("witsPreDefinedRecords.json");
             Reader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
            return loadPreDefined(reader);
        }
        catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static List<ItemType> loadPreDefined(Reader reader) {
        // The TypeToken keeps the element type, so Gson builds ItemType objects instead of generic
        // maps.
        Type type = new TypeToken<List<ItemType>>() {}.getType();
        return new Gson().fromJson(reader, type);
    }

    /**
     * Gson fills these fields by name, so the underscored field names must match the JSON keys. A
     * renamed field is left null.
     */
    public static class ItemType {
        private final String record;
        private final String item;
        private final String description;
        private final String mnemonic_long;
        private final String mnemonic_short;
        private final String type;
        /**
         * Boxed, so an entry without a length reads as null.
         */
        private final Integer length;
        private final String unit_metric;
        private final String unit_fps;

        public ItemType(String record, String item, String description,
                        String mnemonic_long, String mnemonic_short,
                        String type, Integer length, String unit_metric, String unit_fps) {
            this.record = record;
            this.item = item;
            this.description = description;
            this.mnemonic_long = mnemonic_long;
            this.mnemonic_short = mnemonic_short;
            this.type = type;
            this.length = length;
            this.unit_metric = unit_metric;
            this.unit_fps = unit_fps;
        }

        public String getRecord() {
            return record;
        }

        public String getItem() {
            return item;
        }

        public String getDescription() {
            return description;
        }

        public String getLongMnemonic() {
            return mnemonic_long;
        }

        public String getShortMnemonic() {
            return mnemonic_short;
        }

        public String getType() {
            return type;
        }

        public Integer getLength() {
            return length;
        }

        public String getMetricUnit() {
            return unit_metric;
        }

        public String getFPSUnit() {
            return unit_fps;
        }
    }
}
