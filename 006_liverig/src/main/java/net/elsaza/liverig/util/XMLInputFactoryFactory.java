/*
 * Hands out StAX readers wrapped for try-with-resources, all created from one XMLInputFactory
 * cached per thread. The cache holds a SoftReference, so the garbage collector may drop the
 * factory under memory pressure, and the next call then builds a new one. New factories are set to
 * refuse external entities and external DTD, schema and stylesheet access. Each setting is applied
 * only where the implementation reports support for it.
 */
package net.elsaza.liverig.util;

import java.io.InputStream;
import java.io.Reader;
import java.lang.ref.SoftReference;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public class XMLInputFactoryFactory {

    /**
     * Per thread, so one factory instance is never used by two threads at once.
     */
    private static final ThreadLocal<SoftReference<XMLInputFactory>> XML_INPUT_FACTORY = new ThreadLocal<>();

    public static XMLStreamReaderAutoCloseable createXMLStreamReader(Reader reader) throws XMLStreamException {
        return new XMLStreamReaderAutoCloseable(getXMLInputFactory().createXMLStreamReader(reader));
    }

    public static XMLStreamReaderAutoCloseable createXMLStreamReader(InputStream inputStream) throws XMLStreamException {
        return new XMLStreamReaderAutoCloseable(getXMLInputFactory().createXMLStreamReader(inputStream));
    }

    public static XMLInputFactory getXMLInputFactory() {
        final SoftReference<XMLInputFactory> reference = XML_INPUT_FACTORY.get();
        // The reference may exist while its factory has already been cleared, so both cases lead
        // to a rebuild.
        XMLInputFactory factory = reference != null ? reference.get() : null;
        if (factory == null) {
            XML_INPUT_FACTORY.set(new SoftReference<>(factory = newXMLInputFactory()));
        }
        return factory;
    }

    private static XMLInputFactory newXMLInputFactory() {
        final XMLInputFactory factory = XMLInputFactory.newFactory();
        trySetProperty(factory, "reuse-instance", false);

        // Disable access to external entities
        trySetProperty(factory, "javax.xml.stream.isSupportingExternalEntities", false);
        trySetProperty(factory, "http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        trySetProperty(factory, "http://javax.xml.XMLConstants/property/accessExternalSchema", "");
        trySetProperty(factory, "http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");

        return factory;
    }

    private static void trySetProperty(XMLInputFactory factory, String name, Object value) {
        // setProperty throws IllegalArgumentException for names the implementation does not know,
        // so unsupported properties are skipped instead of failing creation.
        if (factory.isPropertySupported(name)) {
            factory.setProperty(name, value);
        }
    }

}
