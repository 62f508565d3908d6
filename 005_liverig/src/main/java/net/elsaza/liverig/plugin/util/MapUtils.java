package net.elsaza.liverig.plugin.util;

import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads typed values out of loosely typed maps, such as events and parsed JSON. A missing key, a
 * null map or a value of another type gives null (or an empty map or list for the *OrEmpty forms);
 * numbers and booleans written as text are parsed.
 */
public class MapUtils {
    private MapUtils() {
    }

    @Nullable
    private static Object get(@Nullable Map<?, ?> map, @NotNull Object key) {
        return map == null ? null : map.get(key);
    }

    @Nullable
    public static Map<?, ?> getMap(@Nullable Map<?, ?> map, @NotNull Object key) {
        Object value = get(map, key);
        return value instanceof Map ? (Map<?, ?>) value : null;
    }

    @NotNull
    public static Map<?, ?> getMapOrEmpty(@Nullable Map<?, ?> map, @NotNull Object key) {
        Map<?, ?> value = getMap(map, key);
        return value != null ? value : Collections.emptyMap();
    }

    /**
     * A map value as it is; a plain value, such as a measure written without its unit, as a map
     * holding it under "value"; nothing as an empty map.
     */
    @NotNull
    public static Map<?, ?> getMapOrValue(@Nullable Map<?, ?> map, @NotNull Object key) {
        Object value = get(map, key);
        if (value == null)
            return Collections.emptyMap();
        return value instanceof Map ? (Map<?, ?>) value : Collections.singletonMap("value", value);
    }

    @NotNull
    public static List getListOrEmpty(@Nullable Map<?, ?> map, @NotNull Object key) {
        Object value = get(map, key);
        return value instanceof List ? (List) value : Collections.emptyList();
    }

    @Nullable
    public static String getString(@Nullable Map<?, ?> map, @NotNull Object key) {
        Object value = get(map, key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * Any value as text, through its toString.
     */
    @Nullable
    public static String getAsString(@Nullable Map<?, ?> map, @NotNull Object key) {
        Object value = get(map, key);
        return value != null ? value.toString() : null;
    }

    @Nullable
    public static Double getDouble(@Nullable Map<?, ?> map, @NotNull Object key) {
        Object value = get(map, key);
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        return value instanceof String ? Doubles.tryParse((String) value) : null;
    }

    @Nullable
    public static Long getLong(@Nullable Map<?, ?> map, @NotNull Object key) {
        Object value = get(map, key);
        if (value instanceof Number)
            return ((Number) value).longValue();
        return value instanceof String ? Longs.tryParse((String) value) : null;
    }

    @Nullable
    public static Integer getInteger(@Nullable Map<?, ?> map, @NotNull Object key) {
        Object value = get(map, key);
        if (value instanceof Number)
            return ((Number) value).intValue();
        return value instanceof String ? Ints.tryParse((String) value) : null;
    }

    @Nullable
    public static Boolean getBoolean(@Nullable Map<?, ?> map, @NotNull Object key) {
        Object value = get(map, key);
        if (value instanceof Boolean)
            return (Boolean) value;
        return value instanceof String ? Boolean.valueOf((String) value) : null;
    }
}
