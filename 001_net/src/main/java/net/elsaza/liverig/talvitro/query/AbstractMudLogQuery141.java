/*
 * Writes a 1.4.1 mudLog query into a StAX writer: the base class opens the mudLogs root, then one
 * mudLog element with three uid attributes, the objectGrowing filter and, only when a range is
 * set, startMd and endMd. All values come from final fields set by a constructor that performs no
 * checks.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Strings;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.LogDepthIndex;
import net.elsaza.liverig.talvitro.objects.LogIndex;

/**
 * Builds a TALVITRO 1.4.1 mudLog query. Unlike the 1.3.1 form it asks for no header or geology
 * fields; it only filters by uid, objectGrowing and an optional depth range.
 */
abstract class AbstractMudLogQuery141 extends AbstractQuery141 {
    /**
     * Namespace for the mudLog element and its children in this version.
     */
    private static final String NS_141 = "http://www.talvitro.org/schemas/1series";

    private final String uidWell;
    private final String uidWellbore;
    private final String uid;
    private final TalvitroFilters filters;
    /**
     * Optional; null leaves startMd and endMd out entirely, whereas the 1.3.1 query writes them
     * empty under its header flag.
     */
    private final LogIndex range;

    AbstractMudLogQuery141(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogIndex range) {
        this.uidWell = uidWell;
        this.uidWellbore = uidWellbore;
        this.uid = uid;
        this.filters = filters;
        this.range = range;
    }

    @Override
    public String type() {
        return "mudLog";
    }

    @Override
    void query(XMLStreamWriter writer) throws XMLStreamException {
        writeRootElement(writer, "mudLogs");
        writer.writeStartElement(NS_141, "mudLog");
        writer.writeAttribute("uidWell", uidWell);
        writer.writeAttribute("uidWellbore", uidWellbore);
        // A null uid is written as an empty attribute so the attribute is always present.
        writer.writeAttribute("uid", Strings.nullToEmpty(uid));

        QueryUtil.addFilter(writer, NS_141, "objectGrowing", filters.objectGrowing());
        // With a range both bounds are written; a null bound value gives empty element text rather
        // than dropping the element.
        if (range != null) {
            writer.writeStartElement(NS_141, "startMd");
            writer.writeAttribute("uom", Strings.nullToEmpty(range.getStartIndexUom()));
            // datum is written only for a LogDepthIndex; a plain LogIndex from 1500 to 1800 in m
            // gives startMd and endMd with uom="m" and no datum attribute.
            if (range instanceof LogDepthIndex)
                writer.writeAttribute("datum", Strings.nullToEmpty(((LogDepthIndex) range).getStartIndexDatum()));
            writer.writeCharacters(range.getStartIndex() != null ? range.getStartIndex().toString() : "");
            writer.writeEndElement();
            writer.writeStartElement(NS_141, "endMd");
            writer.writeAttribute("uom", Strings.nullToEmpty(range.getEndIndexUom()));
            if (range instanceof LogDepthIndex)
                writer.writeAttribute("datum", Strings.nullToEmpty(((LogDepthIndex) range).getEndIndexDatum()));
            writer.writeCharacters(range.getEndIndex() != null ? range.getEndIndex().toString() : "");
            writer.writeEndElement();
        }

        // Closes the mudLog element started at the top of this method.
        writer.writeEndElement();
    }
}
