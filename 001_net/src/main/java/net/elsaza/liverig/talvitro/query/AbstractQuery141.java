/*
 * Opens TALVITRO 1.4.1 query documents. writeRootElement makes the 1series namespace the default,
 * writes the named root without a prefix, declares xmlns on it and sets version 1.4.1.1.
 */
package net.elsaza.liverig.talvitro.query;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

abstract class AbstractQuery141 extends AbstractQuery implements Constants141 {

    static void writeRootElement(XMLStreamWriter writer, String localName)
            throws XMLStreamException {
        writer.setDefaultNamespace("http://www.talvitro.org/schemas/1series");
        writer.writeStartElement("http://www.talvitro.org/schemas/1series", localName);
        writer.writeDefaultNamespace("http://www.talvitro.org/schemas/1series");
        writer.writeAttribute("version", "1.4.1.1");
    }

}
