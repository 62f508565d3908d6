/*
 * Keeps a per-thread, softly held XMLOutputFactory and wraps the writers it creates for
 * try-with-resources. Unlike the input side, the factory keeps its default settings.
 */
package net.elsaza.liverig.util;

import java.io.Writer;
import java.lang.ref.SoftReference;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

public class XMLOutputFactoryFactory {

    private static final ThreadLocal<SoftReference<XMLOutputFactory>> XML_OUTPUT_FACTORY = new ThreadLocal<>();

    public static XMLStreamWriterAutoCloseable createXMLStreamWriter(Writer writer) throws XMLStreamException {
        return new XMLStreamWriterAutoCloseable(getXMLOutputFactory().createXMLStreamWriter(writer));
    }

    public static XMLOutputFactory getXMLOutputFactory() {
        final SoftReference<XMLOutputFactory> reference = XML_OUTPUT_FACTORY.get();
        // A cleared or absent reference leads to a fresh factory, which is stored for this thread.
        XMLOutputFactory factory = reference != null ? reference.get() : null;
        if (factory == null) {
            XML_OUTPUT_FACTORY.set(new SoftReference<>(factory = XMLOutputFactory.newFactory()));
        }
        return factory;
    }

}
