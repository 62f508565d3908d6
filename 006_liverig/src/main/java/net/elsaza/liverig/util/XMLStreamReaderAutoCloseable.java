/*
 * Adapts an XMLStreamReader to AutoCloseable for try-with-resources. Per StAX, close() frees the
 * reader's resources but not the underlying input, so the caller still has to close that.
 */
package net.elsaza.liverig.util;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XMLStreamReaderAutoCloseable implements AutoCloseable {

    private final XMLStreamReader reader;

    public XMLStreamReaderAutoCloseable(XMLStreamReader reader) {
        this.reader = reader;
    }

    public XMLStreamReader get() {
        return this.reader;
    }

    @Override
    public void close() throws XMLStreamException {
        this.reader.close();
    }
}
