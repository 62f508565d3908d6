/*
 * Turns an update into XML text: xml() opens a stream writer over a StringWriter, lets the
 * subclass write its content through xml(writer), ends the document, closes the writer and returns
 * the string, wrapping XMLStreamException unchecked.
 */
package net.elsaza.liverig.talvitro.query;

import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.util.XMLOutputFactoryFactory;
import net.elsaza.liverig.util.XMLStreamWriterAutoCloseable;

abstract class AbstractUpdate implements Update {
    @Override
    public String xml() {
        StringWriter sw = new StringWriter();
        try (XMLStreamWriterAutoCloseable ac = XMLOutputFactoryFactory.createXMLStreamWriter(sw)) {
            XMLStreamWriter writer = ac.get();
            xml(writer);
            writer.writeEndDocument();
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
        return sw.toString();
    }

    abstract void xml(XMLStreamWriter writer) throws XMLStreamException;
}
