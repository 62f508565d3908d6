/*
 * Adapts an XMLStreamWriter to AutoCloseable for try-with-resources. Per StAX, close() frees the
 * writer but not the underlying output, so the caller still has to close that.
 */
package net.elsaza.liverig.util;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLStreamWriterAutoCloseable implements AutoCloseable {

    private final XMLStreamWriter writer;

    public XMLStreamWriterAutoCloseable(XMLStreamWriter writer) {
        this.writer = writer;
    }

    public XMLStreamWriter get() {
        return this.writer;
    }

    @Override
    public void close() throws XMLStreamException {
        this.writer.close();
    }
}
