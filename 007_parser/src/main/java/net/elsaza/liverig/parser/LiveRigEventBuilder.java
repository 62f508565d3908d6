package net.elsaza.liverig.parser;

import java.io.IOException;
import java.util.Map;

import net.elsaza.liverig.metadata.Metadata;
import net.elsaza.pipes.util.Escapes;

/**
 * Adds the liverig envelope to the top object of each event a parser writes: "__type" (the raw
 * event type of the rig, "raw_" plus the rig name), "timestamp" (the capture time) and
 * "liverig__metadata" (every metadata field that is set, such as instance, source_name,
 * timestamp_adjustment and requested_index_type). The index stays as the parser writes it, in
 * "liverig__index__timestamp" or "liverig__index"; readers add timestamp_adjustment themselves.
 * A top-level name from the data that would clash with the envelope is written with the format
 * prefix, e.g. "timestamp" from a raw document becomes "raw_timestamp".
 */
public class LiveRigEventBuilder implements EventBuilder {
    private static final String TYPE = "__type";
    private static final String TIMESTAMP = "timestamp";
    private static final String METADATA = "liverig__metadata";

    private final String formatPrefix;
    private final EventBuilder out;
    private final String type;
    private final Long timestamp;
    private final Map<String, Object> metadata;
    private int depth;

    public LiveRigEventBuilder(String formatPrefix, EventBuilder out, Metadata m) {
        this.formatPrefix = formatPrefix;
        this.out = out;
        // Sources without a rig name share the type "raw".
        this.type = m.rig_name != null ? Escapes.safeIdentifier("raw_" + m.rig_name) : "raw";
        this.timestamp = m.capture_timestamp;
        this.metadata = m.toMap();
    }

    private void envelope() throws IOException {
        out.name(TYPE);
        out.value(type);
        if (timestamp != null) {
            out.name(TIMESTAMP);
            out.value(timestamp);
        }
        out.name(METADATA);
        JsonParser.value(out, metadata);
    }

    @Override
    public void beginEvent() throws IOException {
        depth = 0;
        out.beginEvent();
    }

    @Override
    public void endEvent() throws IOException {
        out.endEvent();
    }

    @Override
    public void beginObject() throws IOException {
        out.beginObject();
        if (depth++ == 0)
            envelope();
    }

    @Override
    public void endObject() throws IOException {
        depth--;
        out.endObject();
    }

    @Override
    public void beginArray() throws IOException {
        depth++;
        out.beginArray();
    }

    @Override
    public void endArray() throws IOException {
        depth--;
        out.endArray();
    }

    @Override
    public void name(String name) throws IOException {
        boolean clash = depth == 1 && (name.startsWith("__") || TIMESTAMP.equals(name) || METADATA.equals(name));
        out.name(clash ? formatPrefix + "_" + name : name);
    }

    @Override
    public void value(String value) throws IOException {
        out.value(value);
    }

    @Override
    public void value(double value) throws IOException {
        out.value(value);
    }

    @Override
    public void value(long value) throws IOException {
        out.value(value);
    }

    @Override
    public void value(boolean value) throws IOException {
        out.value(value);
    }

    @Override
    public void nullValue() throws IOException {
        out.nullValue();
    }
}
