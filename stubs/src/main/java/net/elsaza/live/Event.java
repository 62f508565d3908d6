/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: one stored event, a
 * map of its fields.
 */
package net.elsaza.live;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Event extends HashMap<String, Object> {
    public Event(Map<String, Object> fields) {
        super(fields);
    }

    public static Event fromMap(Map<String, Object> fields) {
        return new Event(fields);
    }

    /**
     * Event types are kept and matched in lower case.
     */
    public static String normalize(String type) {
        return type == null ? null : type.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The "timestamp" field in milliseconds, 0 when absent.
     */
    public long timestamp() {
        Object value = get("timestamp");
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
