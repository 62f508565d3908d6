/*
 * Implements every EventBuilder write except beginEvent and endEvent by passing it straight to a
 * gson JsonWriter that subclasses set in a protected field, with each write first checking that a
 * writer is present. The JsonWriter itself enforces JSON structure, such as a name only inside an
 * object, and throws IllegalStateException when it is broken.
 */
package net.elsaza.liverig.parser;

import com.google.common.base.Preconditions;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes the values of each event to a gson JsonWriter; subclasses open and close the writer in
 * beginEvent and endEvent.
 */
public abstract class JsonWriterEventBuilder implements EventBuilder {
    /**
     * Null until a subclass assigns it; checkState is the only guard against writing without one.
     */
    protected JsonWriter jsonWriter;

    /**
     * Throws IllegalStateException with "No event begun" when there is no writer, instead of
     * letting the call that follows fail with a NullPointerException.
     */
    protected void checkState() {
        Preconditions.checkState(jsonWriter != null, "No event begun");
    }

    @Override
    public void beginObject() throws IOException {
        checkState();
        jsonWriter.beginObject();
    }

    @Override
    public void endObject() throws IOException {
        checkState();
        jsonWriter.endObject();
    }

    @Override
    public void beginArray() throws IOException {
        checkState();
        jsonWriter.beginArray();
    }

    @Override
    public void endArray() throws IOException {
        checkState();
        jsonWriter.endArray();
    }

    @Override
    public void name(String name) throws IOException {
        checkState();
        jsonWriter.name(name);
    }

    @Override
    public void value(String value) throws IOException {
        checkState();
        jsonWriter.value(value);
    }

    /**
     * gson's JsonWriter refuses NaN and infinite doubles with IllegalArgumentException unless it
     * is set lenient.
     */
    @Override
    public void value(double value) throws IOException {
        checkState();
        jsonWriter.value(value);
    }

    @Override
    public void value(long value) throws IOException {
        checkState();
        jsonWriter.value(value);
    }

    @Override
    public void value(boolean value) throws IOException {
        checkState();
        jsonWriter.value(value);
    }

    @Override
    public void nullValue() throws IOException {
        checkState();
        jsonWriter.nullValue();
    }
}
