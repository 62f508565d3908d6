/*
 * Gives subclasses shared JSON and map conversion: the protected fromJson helpers deserialize into
 * the requested subclass, toJson writes an instance's fields back out, and toMap reflects over its
 * public instance fields. All subclasses go through the single Gson instance below, so its
 * long-as-string policy applies to every one of them.
 */
package net.elsaza.liverig.metadata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.LongSerializationPolicy;

import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class JsonSerialized {
    /**
     * Long values are written as JSON strings, so a Long field holding 5 appears as "5" in toJson
     * output.
     */
    private static final Gson GSON = new GsonBuilder()
            .setLongSerializationPolicy(LongSerializationPolicy.STRING).create();

    protected static <T> T fromJson(Reader json, Class<T> classOfT) {
        return GSON.fromJson(json, classOfT);
    }

    protected static <T> T fromJson(String json, Class<T> classOfT) {
        return GSON.fromJson(json, classOfT);
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    /**
     * getFields returns only public fields, inherited ones included. Static constants are skipped,
     * null values are omitted, and primitive values come back boxed.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> fields = new HashMap<String, Object>();
        for (Field field : this.getClass().getFields()) {
            try {
                if ((field.getModifiers() & Modifier.STATIC) != 0)
                    continue;
                Object value = field.get(this);
                if (value != null)
                    fields.put(field.getName(), value);
            } catch (IllegalAccessException e) {
                continue;
            }
        }
        return fields;
    }
}
