package net.elsaza.liverig.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.elsaza.liverig.metadata.Metadata;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the JSON formats: reads one JSON object into a map and hands it to the subclass, whose
 * events get the liverig envelope with the subclass's prefix for escaped names.
 */
abstract class JsonParser extends Parser {
    /**
     * Whole numbers are read as Long and others as Double, so a millisecond timestamp stays a long.
     */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

    JsonParser(Metadata metadata) {
        super(metadata);
    }

    @NotNull
    protected abstract String escapedNamePrefix();

    protected abstract void parse(Map<String, Object> items, EventBuilder output) throws ParseException, IOException;

    @Override
    public void parse(InputStream input, EventBuilder output) throws ParseException, IOException {
        parse(new InputStreamReader(input, StandardCharsets.UTF_8), output);
    }

    @Override
    public void parse(Reader input, EventBuilder output) throws ParseException, IOException {
        Map<String, Object> items;
        try {
            items = GSON.fromJson(input, MAP_TYPE);
        } catch (JsonParseException e) {
            throw new ParseException(e);
        }
        // An empty document reads as null.
        if (items == null)
            throw new ParseException("No JSON object");
        parse(items, new LiveRigEventBuilder(escapedNamePrefix(), output, getMetadata()));
    }

    /**
     * Writes a value read from JSON (or a metadata field): maps as objects, iterables as arrays,
     * whole numbers as long, other numbers as double, anything else as its string.
     */
    protected static void value(EventBuilder output, @Nullable Object value) throws IOException {
        if (value == null) {
            output.nullValue();
        } else if (value instanceof Map) {
            output.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                output.name(String.valueOf(entry.getKey()));
                value(output, entry.getValue());
            }
            output.endObject();
        } else if (value instanceof Iterable) {
            output.beginArray();
            for (Object item : (Iterable<?>) value)
                value(output, item);
            output.endArray();
        } else if (value instanceof Boolean) {
            output.value((boolean) (Boolean) value);
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            output.value(((Number) value).longValue());
        } else if (value instanceof Number) {
            output.value(((Number) value).doubleValue());
        } else {
            output.value(value.toString());
        }
    }
}
