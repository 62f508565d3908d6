/*
 * Holds helpers for TALVITRO 1.3.1 query builders. writeRootElement opens the named root in the 131
 * schema namespace, makes that namespace the default and sets version 1.3.1.1. writeCommonData
 * writes a commonData block whose children are all empty, as a template of fields to fill.
 */
package net.elsaza.liverig.talvitro.query;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

abstract class AbstractQuery131 extends AbstractQuery implements Constants131 {

    static void writeRootElement(XMLStreamWriter writer, String localName)
            throws XMLStreamException {
        // setDefaultNamespace must come before writeStartElement so the element is written without
        // a prefix. writeDefaultNamespace then puts the xmlns declaration on that element.
        writer.setDefaultNamespace("http://www.talvitro.org/schemas/131");
        writer.writeStartElement("http://www.talvitro.org/schemas/131", localName);
        writer.writeDefaultNamespace("http://www.talvitro.org/schemas/131");
        writer.writeAttribute("version", "1.3.1.1");
    }

    static void writeCommonData(XMLStreamWriter writer) throws XMLStreamException {
        // The block is opened and closed here, so callers must not have an unfinished child open
        // when they call it.
        writer.writeStartElement("http://www.talvitro.org/schemas/131", "commonData");
        writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "sourceName");
        writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "dTimCreation");
        writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "dTimLastChange");
        writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "itemState");
        writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "comments");
        writer.writeEndElement();
    }

}
