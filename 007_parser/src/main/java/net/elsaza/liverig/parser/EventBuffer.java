package net.elsaza.liverig.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Records the calls made on it and replays them on another builder. A placeholder marks a place
 * where another buffer is spliced in on replay, so one recorded object can be written once per log
 * row, station or section.
 */
public class EventBuffer implements EventBuilder {
    private interface Call {
        void apply(EventBuilder out) throws IOException;
    }

    private static final Call PLACEHOLDER = out -> {};

    private final List<Call> calls = new ArrayList<>();

    public void placeholder() {
        calls.add(PLACEHOLDER);
    }

    /**
     * Replays the recorded calls; placeholders write nothing.
     */
    public void apply(EventBuilder out) throws IOException {
        apply(out, null);
    }

    /**
     * Replays the recorded calls with the calls of content in the place of each placeholder.
     */
    public void apply(EventBuilder out, @Nullable EventBuffer content) throws IOException {
        for (Call call : calls) {
            if (call != PLACEHOLDER)
                call.apply(out);
            else if (content != null)
                content.apply(out);
        }
    }

    @Override
    public void beginEvent() {
        calls.add(EventBuilder::beginEvent);
    }

    @Override
    public void endEvent() {
        calls.add(EventBuilder::endEvent);
    }

    @Override
    public void beginObject() {
        calls.add(EventBuilder::beginObject);
    }

    @Override
    public void endObject() {
        calls.add(EventBuilder::endObject);
    }

    @Override
    public void beginArray() {
        calls.add(EventBuilder::beginArray);
    }

    @Override
    public void endArray() {
        calls.add(EventBuilder::endArray);
    }

    @Override
    public void name(String name) {
        calls.add(out -> out.name(name));
    }

    @Override
    public void value(String value) {
        calls.add(out -> out.value(value));
    }

    @Override
    public void value(double value) {
        calls.add(out -> out.value(value));
    }

    @Override
    public void value(long value) {
        calls.add(out -> out.value(value));
    }

    @Override
    public void value(boolean value) {
        calls.add(out -> out.value(value));
    }

    @Override
    public void nullValue() {
        calls.add(EventBuilder::nullValue);
    }
}
