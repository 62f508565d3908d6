/*
 * Builds and reads a wellbore list request for one well. query writes a wellbore template in the
 * 131 schema namespace, filtered by uidWell. parse feeds the reply XML through
 * WellboreListQuery.Parser into a list it creates, so each call returns a new list.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.WellboreUidName;

class WellboreListQuery131 extends AbstractQuery131 implements WellboreListQuery {
    private final String uidWell;

    WellboreListQuery131(String uidWell) {
        this.uidWell = uidWell;
    }

    @Override
    public String type() {
        return "wellbore";
    }

    @Override
    public String options() {
        return "returnElements=requested";
    }

    @Override
    void query(XMLStreamWriter writer) throws XMLStreamException {
        writeRootElement(writer, "wellbores");
        // uidWell is the filter, and uid, nameWell and name are the fields that
        // WellboreListQuery.Parser later copies into each WellboreUidName.
        writer.writeStartElement("http://www.talvitro.org/schemas/131", "wellbore");
        writer.writeAttribute("uidWell", uidWell);
        writer.writeAttribute("uid", "");
        writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "nameWell");
        writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "name");
        writer.writeEndElement();
    }

    @Override
    public List<WellboreUidName> parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();
        // The list starts empty, so a reply with no wellbore objects yields an empty list, not
        // null.
        List<WellboreUidName> result = new ArrayList<>();
        parse(xml, new WellboreListQuery.Parser(result));
        return result;
    }
}
