/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * filter over events, tested on an event's type and fields. Built by literal/escaped (property
 * equals value) or by parsing a query's filter (generated.PipesParser.Filter).
 */
package net.elsaza.pipes.filters;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.elsaza.pipes.Property;

public abstract class TermFilter {
    public static final TermFilter ANY = new TermFilter() {
        @Override
        public boolean test(String eventType, Map<String, Object> event) {
            return true;
        }
    };

    public abstract boolean test(String eventType, Map<String, Object> event);

    public static TermFilter literal(Property<?> property, String value) {
        return field(property.name(), Collections.singletonList(value), false);
    }

    public static TermFilter escaped(Property<?> property, String value) {
        return field(property.name(), Collections.singletonList(value), false);
    }

    /**
     * The event type matches the text; "*" in it stands for any characters. Types compare in
     * lower case.
     */
    public static TermFilter type(String text, boolean glob) {
        Pattern pattern = pattern(text.toLowerCase(Locale.ROOT), glob);
        return new TermFilter() {
            @Override
            public boolean test(String eventType, Map<String, Object> event) {
                return eventType != null && pattern.matcher(eventType.toLowerCase(Locale.ROOT)).matches();
            }
        };
    }

    /**
     * The field at the path ("a->b" reads b inside the map a) equals one of the values. "*"
     * alone means the field is present; with glob on, "*" in a value stands for any characters.
     * A number compares as a number.
     */
    public static TermFilter field(String path, List<String> values, boolean glob) {
        String[] steps = path.split("->");
        return new TermFilter() {
            @Override
            public boolean test(String eventType, Map<String, Object> event) {
                Object value = valueAt(event, steps);
                for (String expected : values) {
                    if (matches(value, expected, glob))
                        return true;
                }
                return false;
            }
        };
    }

    /**
     * The number at the path lies between low and high; each end is in the range when its flag
     * is on.
     */
    public static TermFilter range(String path, double low, boolean lowIncluded, double high, boolean highIncluded) {
        String[] steps = path.split("->");
        return new TermFilter() {
            @Override
            public boolean test(String eventType, Map<String, Object> event) {
                Object value = valueAt(event, steps);
                if (!(value instanceof Number))
                    return false;
                double number = ((Number) value).doubleValue();
                return (lowIncluded ? number >= low : number > low) && (highIncluded ? number <= high : number < high);
            }
        };
    }

    public static TermFilter not(TermFilter filter) {
        return new TermFilter() {
            @Override
            public boolean test(String eventType, Map<String, Object> event) {
                return !filter.test(eventType, event);
            }
        };
    }

    public static TermFilter all(List<TermFilter> filters) {
        return new TermFilter() {
            @Override
            public boolean test(String eventType, Map<String, Object> event) {
                return filters.stream().allMatch(f -> f.test(eventType, event));
            }
        };
    }

    public static TermFilter any(List<TermFilter> filters) {
        return new TermFilter() {
            @Override
            public boolean test(String eventType, Map<String, Object> event) {
                return filters.stream().anyMatch(f -> f.test(eventType, event));
            }
        };
    }

    /**
     * The value at the steps ("a->b" reads b inside the map a), or null.
     */
    private static Object valueAt(Map<String, Object> event, String[] steps) {
        Object value = event;
        for (String step : steps)
            value = value instanceof Map ? ((Map<?, ?>) value).get(step) : null;
        return value;
    }

    private static boolean matches(Object value, String expected, boolean glob) {
        if (glob && expected.equals("*"))
            return value != null;
        if (value == null)
            return false;
        if (glob && expected.contains("*"))
            return pattern(expected, true).matcher(String.valueOf(value)).matches();
        if (value instanceof Number) {
            try {
                return ((Number) value).doubleValue() == Double.parseDouble(expected);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return String.valueOf(value).equals(expected);
    }

    private static Pattern pattern(String text, boolean glob) {
        if (!glob)
            return Pattern.compile(Pattern.quote(text));
        String[] parts = text.split("\\*", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                regex.append(".*");
            regex.append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
