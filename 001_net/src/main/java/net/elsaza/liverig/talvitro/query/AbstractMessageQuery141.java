/*
 * Writes a TALVITRO 1.4.1 message query into a StAX writer: the messages root and one message
 * element holding only the well, wellbore and message identifiers. Fields are final, so every call
 * writes the same query.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Strings;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * TALVITRO 1.4.1 message query that sends only the identifying attributes, with no field template.
 */
abstract class AbstractMessageQuery141 extends AbstractQuery141 {
    private final String uidWell;
    private final String uidWellbore;
    private final String uid;

    protected AbstractMessageQuery141(String uidWell, String uidWellbore, String uid) {
        this.uidWell = uidWell;
        this.uidWellbore = uidWellbore;
        this.uid = uid;
    }

    @Override
    public String type() {
        return "message";
    }

    @Override
    void query(XMLStreamWriter writer) throws XMLStreamException {
        this.writeRootElement(writer, "messages");
        writer.writeStartElement("http://www.talvitro.org/schemas/1series", "message");
        writer.writeAttribute("uidWell", this.uidWell);
        writer.writeAttribute("uidWellbore", this.uidWellbore);
        // A null uid becomes an empty attribute rather than being left out.
        writer.writeAttribute("uid", Strings.nullToEmpty(this.uid));
        writer.writeEndElement();
    }
}
