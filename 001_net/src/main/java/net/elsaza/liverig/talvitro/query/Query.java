/*
 * Declares the common request contract and the base event parser used by every query type. Parsing
 * events arrive as maps. AbstractParser splits each one into an object map and a data map before
 * it hands them to the subclass. Its static helpers read loosely typed values: they turn strings
 * into numbers and bare values into maps, and they return null or empty for missing keys or
 * mismatched types instead of throwing.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.elsaza.liverig.parser.MultiMapEventBuilder;
import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.CurrencyValue;
import net.elsaza.liverig.talvitro.objects.MeasureValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A TALVITRO request: object type, options string and query template, plus parsing of the server
 * result.
 */
public interface Query {

    String type();

    String options();

    String query();

    Object parse(TALVITROResult result) throws ParseException;

    abstract class AbstractParser implements MultiMapEventBuilder.EventOutput {
        @Override
        public void event(Map<String, Object> data) {
            Object object = data.get("liverig__object");
            // When the event carries a map under liverig__object, that map becomes the object.
            // Otherwise the whole event serves as both the object and the data.
            event(object instanceof Map ? (Map<String, Object>) object : data, data);
        }

        protected abstract void event(Map<String, Object> object, Map<String, Object> data);

        @Nullable
        static String getString(@NotNull Map<?, ?> map, @NotNull String key) {
            Object value = map.get(key);
            return value instanceof String ? (String) value : null;
        }

        @Nullable
        static Double getDouble(@NotNull Map<?, ?> map, @NotNull String key) {
            Object value = stringToDouble(map.get(key));
            // Numeric strings are parsed first: "12.5" gives 12.5, and the Integer 3 gives 3.0. A
            // string that cannot be parsed stays a String, so "abc" gives null.
            return value instanceof Double ? (Double) value : value instanceof Number ? ((Number) value).doubleValue() : null;
        }

        @Nullable
        static Integer getInteger(@NotNull Map<?, ?> map, @NotNull String key) {
            // "7" gives 7, and a Long 5 gives 5 through intValue. "7.5" fails Integer.valueOf and
            // stays a String, so it gives null.
            Object value = stringToInteger(map.get(key));
            return value instanceof Integer ? (Integer) value : value instanceof Number ? ((Number) value).intValue() : null;
        }

        @Nullable
        private static Object stringToInteger(@Nullable Object value) {
            try {
                return value instanceof String ? Integer.valueOf((String) value) : value;
            } catch (NumberFormatException e) {
                return value;
            }
        }

        @Nullable
        private static Object stringToDouble(@Nullable Object value) {
            try {
                return value instanceof String ? Double.valueOf((String) value) : value;
            } catch (NumberFormatException e) {
                return value;
            }
        }

        @NotNull
        static List<?> getListOrEmpty(@NotNull Map<?, ?> map, @NotNull String key) {
            Object value = map.get(key);
            return value instanceof List ? (List<?>) value : Collections.emptyList();
        }

        @NotNull
        static Map<?, ?> getMapOrValue(@NotNull Map<?, ?> map, @NotNull String key) {
            Object value = map.get(key);
            // A map is returned as it is. A bare value is wrapped as {value: v}, and a missing key
            // gives an empty map, so callers can always look up "value", "uom" or "datum".
            return value instanceof Map ? (Map<?, ?>) value : value != null ? Collections.singletonMap("value", value) : Collections.emptyMap();
        }

        @Nullable
        static String getStringOrValue(@NotNull Map<?, ?> map, @NotNull String key) {
            // Returns a bare string as it is, or the "value" entry of a map when that entry is a
            // String.
            return getString(getMapOrValue(map, key), "value");
        }

        @Nullable
        static MeasureValue getMeasureValue(@NotNull Map<?, ?> map, @NotNull String key) {
            Object value = map.get(key);
            // Unlike getMapOrValue, a bare number or string gives null here, not a value without a
            // unit.
            if (!(value instanceof Map)) return null;
            Map<?, ?> mapValue = (Map<?, ?>) value;
            if (mapValue == null) return null;
            return new MeasureValue(getString(mapValue, "uom"),
                    getString(mapValue, "datum"),
                    getDouble(mapValue, "value"));
        }

        @Nullable
        static CurrencyValue getCurrencyValue(@NotNull Map<?, ?> map, @NotNull String key) {
            Object value = map.get(key);
            if (!(value instanceof Map)) return null;
            Map<?, ?> mapValue = (Map<?, ?>) value;
            if (mapValue == null) return null;
            // The currency code and the amount are read separately. Either one can be null on its
            // own.
            return new CurrencyValue(getString(mapValue, "currency"), getDouble(mapValue, "value"));
        }
    }
}
