package net.elsaza.liverig.parser;

import java.io.IOException;

/**
 * Streaming sink the parsers write their events to, shaped like a JSON writer: each event is
 * written between beginEvent and endEvent, usually as one object of named values.
 */
public interface EventBuilder {
    void beginEvent() throws IOException;

    void endEvent() throws IOException;

    void beginObject() throws IOException;

    void endObject() throws IOException;

    void beginArray() throws IOException;

    void endArray() throws IOException;

    void name(String name) throws IOException;

    void value(String value) throws IOException;

    void value(double value) throws IOException;

    void value(long value) throws IOException;

    void value(boolean value) throws IOException;

    void nullValue() throws IOException;
}
