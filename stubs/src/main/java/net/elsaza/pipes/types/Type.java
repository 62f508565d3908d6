/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * type of value; cast converts leniently and gives null when a value does not fit.
 */
package net.elsaza.pipes.types;

import java.util.Arrays;
import java.util.Map;

public interface Type<T> {
    T cast(Object value);

    Type<Double> NUMBER = value -> {
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    };

    Type<String> STRING = value -> {
        if (value instanceof String)
            return (String) value;
        if (value instanceof Number || value instanceof Boolean)
            return value.toString();
        return null;
    };

    Type<Boolean> BOOLEAN = value -> {
        if (value instanceof Boolean)
            return (Boolean) value;
        if ("true".equals(value))
            return true;
        if ("false".equals(value))
            return false;
        return null;
    };

    Type<Iterable<?>> SEQ = value -> {
        if (value instanceof Iterable)
            return (Iterable<?>) value;
        if (value instanceof Object[])
            return Arrays.asList((Object[]) value);
        return null;
    };

    Type<Map<?, ?>> MAP = value -> value instanceof Map ? (Map<?, ?>) value : null;

    Type<Object> OBJECT = value -> value;
}
