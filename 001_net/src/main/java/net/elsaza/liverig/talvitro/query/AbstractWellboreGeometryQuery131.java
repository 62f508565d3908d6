/*
 * Builds the TALVITRO 1.3.1 query template for well-geometry objects and leaves the parsing of the
 * reply to concrete subclasses. The constructor stores the identifiers and two flags, and query()
 * turns them into XML through the StAX writer handed in by the base class. The flags decide which
 * optional blocks the template contains: wellboreGeometrySection adds the section template, and
 * header adds common data and customData. In a TALVITRO query template, empty elements and
 * attributes ask the server to fill in those values.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.talvitro.objects.LogIndex;

abstract class AbstractWellboreGeometryQuery131 extends AbstractQuery131 {

    private final String uidWell;
    private final String uidWellbore;
    private final String uid;
    private final LogIndex range;
    private final boolean header;
    private final boolean wellboreGeometrySection;

    AbstractWellboreGeometryQuery131(String uidWell, String uidWellbore, String uid,
                                     LogIndex range, boolean header, boolean wellboreGeometrySection) {
        // A range is only accepted together with header; for example, header=false with a non-null
        // range throws IllegalArgumentException before any field is set.
        Preconditions.checkArgument(header || range == null);
        this.uidWell = uidWell;
        this.uidWellbore = uidWellbore;
        this.uid = uid;
        this.range = range;
        this.header = header;
        this.wellboreGeometrySection = wellboreGeometrySection;
    }

    boolean hasWellboreGeometrySection() {
        return wellboreGeometrySection;
    }

    @Override
    public String type() {
        return "wbGeometry";
    }

    /**
     * Writes the root, then one wbGeometry element selected by the uidWell and uidWellbore
     * attributes, then the optional blocks in a fixed order: section first, then header data.
     */
    @Override
    void query(XMLStreamWriter writer) throws XMLStreamException {

        writeRootElement(writer, "wbGeometrys");
        writer.writeStartElement(Constants131.TALVITRO_NS, "wbGeometry");
        writer.writeAttribute("uidWell", uidWell);
        writer.writeAttribute("uidWellbore", uidWellbore);
        // A null uid becomes an empty attribute rather than being left out, so the attribute is
        // always present in the template.
        writer.writeAttribute("uid", Strings.nullToEmpty(uid));

        writer.writeEmptyElement(Constants131.TALVITRO_NS, "nameWell");
        writer.writeEmptyElement(Constants131.TALVITRO_NS, "nameWellbore");
        writer.writeEmptyElement(Constants131.TALVITRO_NS, "name");
        // The section block is written only when the flag was set at construction;
        // hasWellboreGeometrySection() exposes the same flag to subclasses.
        if (wellboreGeometrySection) {
            writer.writeStartElement(Constants131.TALVITRO_NS, "wbGeometrySection");
            writer.writeAttribute("uid", "");
            writer.writeEmptyElement(Constants131.TALVITRO_NS, "mdTop");
            // In StAX, attributes written after writeEmptyElement attach to that empty element, so
            // each uom/datum pair belongs to the element just above it.
            writer.writeAttribute("uom", "");
            writer.writeAttribute("datum", "");
            writer.writeEmptyElement(Constants131.TALVITRO_NS, "mdBottom");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("datum", "");
            writer.writeEmptyElement(Constants131.TALVITRO_NS, "tvdTop");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("datum", "");
            writer.writeEmptyElement(Constants131.TALVITRO_NS, "tvdBottom");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("datum", "");
            writer.writeEmptyElement(Constants131.TALVITRO_NS, "idSection");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(Constants131.TALVITRO_NS, "odSection");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(Constants131.TALVITRO_NS, "wtPerLen");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(Constants131.TALVITRO_NS, "grade");
            writer.writeEmptyElement(Constants131.TALVITRO_NS, "curveConductor");
            writer.writeEmptyElement(Constants131.TALVITRO_NS, "diaDrift");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(Constants131.TALVITRO_NS, "factFric");
            writer.writeEndElement();
        }

        // writeCommonData comes from the base class; together with customData it is emitted only
        // for header queries.
        if (header) {
            writeCommonData(writer);
            writer.writeEmptyElement(Constants131.TALVITRO_NS, "customData");
        }
        // Closes the wbGeometry element opened after the root.
        writer.writeEndElement();
    }

}
