/*
 * Writes a TALVITRO 1.4.1 trajectory query in the 1series namespace: a trajectorys root with one
 * trajectory selected by well, wellbore and optional uid attributes, plus the objectGrowing
 * filter. mdMn and mdMx bounds are added only when a range is given. Unlike the 1.3.1 builder, it
 * requests no other fields and has no header or station switches, so any range is accepted.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Strings;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.LogDepthIndex;
import net.elsaza.liverig.talvitro.objects.LogIndex;

abstract class AbstractTrajectoryQuery141 extends AbstractQuery141 {

    /**
     * uid may be null and is then sent as an empty attribute. filters must be non-null, since
     * query() reads objectGrowing from it.
     */
    private final String uidWell;
    private final String uidWellbore;
    private final String uid;
    private final TalvitroFilters filters;
    /**
     * A null range means no depth bounds are written at all.
     */
    private final LogIndex range;

    AbstractTrajectoryQuery141(String uidWell, String uidWellbore,
                               String uid,
                               TalvitroFilters filters,
                               LogIndex range) {
        this.uidWell = uidWell;
        this.uidWellbore = uidWellbore;
        this.uid = uid;
        this.filters = filters;
        this.range = range;
    }

    @Override
    public String type() {
        return "trajectory";
    }

    @Override
    void query(XMLStreamWriter writer) throws XMLStreamException {
        writeRootElement(writer, "trajectorys");
        writer.writeStartElement("http://www.talvitro.org/schemas/1series", "trajectory");
        writer.writeAttribute("uidWell", uidWell);
        writer.writeAttribute("uidWellbore", uidWellbore);
        writer.writeAttribute("uid", Strings.nullToEmpty(uid));
        QueryUtil.addFilter(writer, "http://www.talvitro.org/schemas/1series", "objectGrowing",
                filters.objectGrowing());
        // Datum attributes appear only for a LogDepthIndex. For example, a plain LogIndex with end
        // uom ft and an end index whose toString is 5000 gives an mdMx with uom ft and text 5000,
        // and no datum.
        if (range != null) {
            writer.writeStartElement("http://www.talvitro.org/schemas/1series", "mdMn");
            writer.writeAttribute("uom", Strings.nullToEmpty(range.getStartIndexUom()));
            if (range instanceof LogDepthIndex)
                writer.writeAttribute("datum", Strings.nullToEmpty(((LogDepthIndex)range).getStartIndexDatum()));
            writer.writeCharacters(range.getStartIndex() != null ? range.getStartIndex().toString() : "");
            writer.writeEndElement();
            writer.writeStartElement("http://www.talvitro.org/schemas/1series", "mdMx");
            writer.writeAttribute("uom", Strings.nullToEmpty(range.getEndIndexUom()));
            if (range instanceof LogDepthIndex)
                writer.writeAttribute("datum", Strings.nullToEmpty(((LogDepthIndex)range).getEndIndexDatum()));
            writer.writeCharacters(range.getEndIndex() != null ? range.getEndIndex().toString() : "");
            writer.writeEndElement();
        }
        // Closes trajectory. The root stays open until writeEndDocument in AbstractQuery.query().
        writer.writeEndElement();
    }

}
