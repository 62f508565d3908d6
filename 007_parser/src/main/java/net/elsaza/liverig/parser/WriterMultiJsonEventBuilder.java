/*
 * Writes events as separate JSON documents to one Writer, each through a fresh JsonWriter. An
 * optional separator goes between documents and an optional indent applies to each of them. The
 * Writer is wrapped so that closing a document's JsonWriter only flushes, leaving it open for the
 * next event.
 */
package net.elsaza.liverig.parser;

import com.google.gson.stream.JsonWriter;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

public class WriterMultiJsonEventBuilder extends JsonWriterEventBuilder {
    private final Writer writer;
    private String indent;
    private String separator;

    public WriterMultiJsonEventBuilder(Writer writer) {
        this.writer = new NonClosingFilterWriter(writer);
    }

    public String getIndent() {
        return indent;
    }

    public void setIndent(String indent) {
        this.indent = indent;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    @Override
    public void beginEvent() throws IOException {
        // jsonWriter is null only before the first event, so the separator falls between documents
        // and never before the first; "\n" with no indent gives one document per line.
        if (jsonWriter != null && separator != null)
            writer.write(separator);
        jsonWriter = new JsonWriter(writer);
        if (indent != null)
            jsonWriter.setIndent(indent);
    }

    private static class NonClosingFilterWriter extends FilterWriter {
        public NonClosingFilterWriter(Writer out) {
            super(out);
        }

        @Override
        public void close() throws IOException {
            // Flushing instead of closing keeps the caller's Writer open across events.
            super.flush();
        }
    }

    @Override
    public void endEvent() throws IOException {
        checkState();
        // Closing finishes and flushes this event's document; Gson's JsonWriter throws IOException
        // here if the document is incomplete.
        jsonWriter.close();
    }
}
