/*
 * Writes a TALVITRO 1.3.1 message query into a StAX writer as a template of empty elements.
 * query() opens the messages root, writes one message element carrying the well, wellbore and
 * message identifiers plus three name fields, and, when header is true, adds request fields for
 * references, time, activity, depths, text, parameters, severity and the shared common data.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Strings;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Builds a TALVITRO 1.3.1 message query template. When header is false, only the identifying name
 * elements are requested.
 */
abstract class AbstractMessageQuery131 extends AbstractQuery131 {
    private final String uidWell;
    private final String uidWellbore;
    private final String uid;
    /**
     * Selects the full field template; false limits the request to identifiers and names.
     */
    private final boolean header;

    protected AbstractMessageQuery131(String uidWell, String uidWellbore, String uid, boolean header) {
        this.uidWell = uidWell;
        this.uidWellbore = uidWellbore;
        this.uid = uid;
        this.header = header;
    }

    @Override
    public String type() {
        return "message";
    }

    @Override
    void query(XMLStreamWriter writer) throws XMLStreamException {
        this.writeRootElement(writer, "messages");
        writer.writeStartElement("http://www.talvitro.org/schemas/131", "message");
        writer.writeAttribute("uidWell", this.uidWell);
        writer.writeAttribute("uidWellbore", this.uidWellbore);
        // A null uid is written as an empty attribute rather than being omitted.
        writer.writeAttribute("uid", Strings.nullToEmpty(this.uid));
        writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "nameWell");
        writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "nameWellbore");
        writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "name");
        if (this.header) {
            // Attributes written after writeEmptyElement attach to that element, so object and
            // uidRef here belong to objectReference; subObjectReference, md, mdBit and param get
            // theirs the same way.
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "objectReference");
            writer.writeAttribute("object", "");
            writer.writeAttribute("uidRef", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "subObjectReference");
            writer.writeAttribute("object", "");
            writer.writeAttribute("uidRef", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "dTim");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "activityCode");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "detailActivity");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "md");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("datum", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "mdBit");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("datum", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "typeMessage");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "messageText");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "param");
            writer.writeAttribute("index", "");
            writer.writeAttribute("name", "");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("description", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "severity");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "warnProbability");
            // Common data comes from the shared base writer and customData follows it, both only
            // when header is true.
            this.writeCommonData(writer);
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "customData");
        }
        // Closes the message element.
        writer.writeEndElement();
    }
}
