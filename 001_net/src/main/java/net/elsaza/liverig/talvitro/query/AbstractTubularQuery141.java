package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Strings;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.talvitro.TalvitroFilters;

/**
 * Builds a TALVITRO 1.4.1 tubular query in the 1series namespace: a tubulars root with one tubular
 * selected by well, wellbore and optional uid attributes, and empty header elements so that a
 * requested-elements query returns the header. The subclasses choose the returnElements option.
 * A tubular is not a growing object, so, as in the 1.3.1 query, no filter is written.
 */
abstract class AbstractTubularQuery141 extends AbstractQuery141 {
    private static final String NS_141 = "http://www.talvitro.org/schemas/1series";

    private final String uidWell;
    private final String uidWellbore;
    private final String uid;
    private final TalvitroFilters filters;

    AbstractTubularQuery141(String uidWell, String uidWellbore, String uid, TalvitroFilters filters) {
        this.uidWell = uidWell;
        this.uidWellbore = uidWellbore;
        this.uid = uid;
        this.filters = filters;
    }

    @Override
    public String type() {
        return "tubular";
    }

    @Override
    void query(XMLStreamWriter writer) throws XMLStreamException {
        writeRootElement(writer, "tubulars");
        writer.writeStartElement(NS_141, "tubular");
        writer.writeAttribute("uidWell", uidWell);
        writer.writeAttribute("uidWellbore", uidWellbore);
        // A null uid becomes an empty attribute, matching every tubular in the wellbore.
        writer.writeAttribute("uid", Strings.nullToEmpty(uid));
        writer.writeEmptyElement(NS_141, "nameWell");
        writer.writeEmptyElement(NS_141, "nameWellbore");
        writer.writeEmptyElement(NS_141, "name");
        writer.writeEmptyElement(NS_141, "typeTubularAssy");
        writer.writeEmptyElement(NS_141, "valveFloat");
        writer.writeEmptyElement(NS_141, "sourceNuclear");
        writer.writeEmptyElement(NS_141, "diaHoleAssy");
        writer.writeAttribute("uom", "");
        // Closes tubular only. The root stays open until writeEndDocument in AbstractQuery.query().
        writer.writeEndElement();
    }
}
