/*
 * Gives subclasses JSON conversion through one shared Gson instance that writes long values as
 * JSON strings. It also offers a reflective view of their public instance fields as a map.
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
    private static final Gson GSON = new GsonBuilder()
            .setLongSerializationPolicy(LongSerializationPolicy.STRING)
            .create();

    protected static <T> T fromJson(Reader json, Class<T> classOfT) {
        return GSON.fromJson(json, classOfT);
    }

    protected static <T> T fromJson(String json, Class<T> classOfT) {
        return GSON.fromJson(json, classOfT);
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> fields = new HashMap<>();

        // getFields covers public fields only, inherited ones included. Static fields are skipped
        // and null values are left out, so an unset field is absent from the map rather than
        // mapped to null.
        for (Field field : this.getClass().getFields()) {
            try {
                if ((field.getModifiers() & Modifier.STATIC) == 0) {
                    Object value = field.get(this);
                    if (value != null)
                        fields.put(field.getName(), value);
                }
            }
            catch (IllegalAccessException e) {}
        }

        return fields;
    }
}
