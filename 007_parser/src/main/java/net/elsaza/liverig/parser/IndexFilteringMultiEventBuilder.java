package net.elsaza.liverig.parser;

import com.google.common.base.Strings;
import com.google.common.primitives.Doubles;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Forwards events to the output and drops each event whose index the subclass refuses: a top-level
 * "liverig__index__timestamp" goes to acceptTimestamp, a top-level "liverig__index" object goes to
 * acceptIndex with its "value" and "uom" (an empty unit when it has none). A subclass may decide
 * on anything written in the event, so each event is held until it ends.
 */
public class IndexFilteringMultiEventBuilder implements EventBuilder {
    private static final String INDEX_TIMESTAMP = "liverig__index__timestamp";
    private static final String INDEX = "liverig__index";

    private final EventBuilder output;
    private EventBuffer event;
    private int depth;
    private String topName;
    private String indexName;
    private Long timestamp;
    private Double indexValue;
    private String indexUnit;

    public IndexFilteringMultiEventBuilder(EventBuilder output) {
        this.output = output;
    }

    protected boolean acceptTimestamp(long timestamp) {
        return true;
    }

    protected boolean acceptIndex(double value, @NotNull String unit) {
        return true;
    }

    private boolean inIndex(String name) {
        return depth == 2 && INDEX.equals(topName) && name.equals(indexName);
    }

    private void number(double value) {
        if (depth == 1 && INDEX_TIMESTAMP.equals(topName))
            timestamp = (long) value;
        else if (inIndex("value"))
            indexValue = value;
    }

    @Override
    public void beginEvent() throws IOException {
        event = new EventBuffer();
        depth = 0;
        topName = null;
        indexName = null;
        timestamp = null;
        indexValue = null;
        indexUnit = null;
    }

    @Override
    public void endEvent() throws IOException {
        EventBuffer event = this.event;
        this.event = null;
        if (timestamp != null && !acceptTimestamp(timestamp))
            return;
        if (indexValue != null && !acceptIndex(indexValue, Strings.nullToEmpty(indexUnit)))
            return;
        output.beginEvent();
        event.apply(output);
        output.endEvent();
    }

    @Override
    public void beginObject() throws IOException {
        depth++;
        event.beginObject();
    }

    @Override
    public void endObject() throws IOException {
        depth--;
        event.endObject();
    }

    @Override
    public void beginArray() throws IOException {
        depth++;
        event.beginArray();
    }

    @Override
    public void endArray() throws IOException {
        depth--;
        event.endArray();
    }

    @Override
    public void name(String name) throws IOException {
        if (depth == 1)
            topName = name;
        else if (depth == 2)
            indexName = name;
        event.name(name);
    }

    @Override
    public void value(String value) throws IOException {
        if (inIndex("uom")) {
            indexUnit = value;
        } else if (inIndex("value")) {
            // Index values of a type other than double or long arrive as text.
            Double number = Doubles.tryParse(value);
            if (number != null)
                indexValue = number;
        }
        event.value(value);
    }

    @Override
    public void value(double value) throws IOException {
        number(value);
        event.value(value);
    }

    @Override
    public void value(long value) throws IOException {
        number(value);
        event.value(value);
    }

    @Override
    public void value(boolean value) throws IOException {
        event.value(value);
    }

    @Override
    public void nullValue() throws IOException {
        event.nullValue();
    }
}
