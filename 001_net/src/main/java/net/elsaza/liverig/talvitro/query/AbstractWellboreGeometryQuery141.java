/*
 * Builds the TALVITRO 1.4.1 query template for well-geometry objects, with one wbGeometry element
 * under the root. Unlike the 1.3.1 version, it has no flags: the template always holds the
 * well-level fields, one wbGeometrySection, commonData and customData. query() writes the root and
 * delegates to createWbGeometryTag, which in turn calls createWbGeometrySectionTag and
 * createCommonDataTag. Both of those nest createExtensionNameValueTag, so the extension template
 * appears twice. Every leaf is written empty, with empty uom, datum or uid attributes, so the
 * server fills in the values.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Strings;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.talvitro.objects.LogIndex;

abstract class AbstractWellboreGeometryQuery141 extends AbstractQuery141 {

    private final String uidWell;
    private final String uidWellbore;
    private final String uid;
    private final LogIndex range;

    AbstractWellboreGeometryQuery141(String uidWell, String uidWellbore, String uid,
                                     LogIndex range) {
        this.uidWell = uidWell;
        this.uidWellbore = uidWellbore;
        this.uid = uid;
        this.range = range;
    }

    @Override
    public String type() {
        return "wbGeometry";
    }

    @Override
    void query(XMLStreamWriter writer) throws XMLStreamException {
        // Only the wbGeometry child is written here; the 141 constants (namespace and option
        // strings) are shared with the other 1.4.1 queries.
        writeRootElement(writer, "wbGeometrys");
        createWbGeometryTag(writer);
        writer.writeEndElement();
    }

    /**
     * Opens commonData, writes its empty leaf elements, nests one extensionNameValue template,
     * then closes commonData. The open and close calls must stay paired, or later elements land
     * inside commonData.
     */
    public void createCommonDataTag(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement(Constants141.TALVITRO_NS, "commonData");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "sourceName");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "dTimCreation");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "dTimLastChange");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "itemState");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "serviceCategory");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "comments");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "acquisitionTimeZone");
        // The empty dTim attribute attaches to acquisitionTimeZone, the empty element written just
        // before it.
        writer.writeAttribute("dTim", "");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "defaultDatum");
        writer.writeAttribute("uidRef", "");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "privateGroupOnly");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "extensionAny");

        // Called after the last empty leaf, so extensionNameValue becomes the final child of
        // commonData.
        createExtensionNameValueTag(writer);

        writer.writeEndElement();
    }

    /**
     * Writes one extensionNameValue template with an empty uid attribute and empty child elements,
     * then closes it. Callers must have an element open to receive it.
     */
    public void createExtensionNameValueTag(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement(Constants141.TALVITRO_NS, "extensionNameValue");
        writer.writeAttribute("uid", "");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "name");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "value");
        writer.writeAttribute("uom", "");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "dataType");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "dTim");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "md");
        // Both empty attributes belong to the md element written on the line above.
        writer.writeAttribute("datum", "");
        writer.writeAttribute("uom", "");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "index");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "measureClass");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "description");
        writer.writeEndElement();
    }

    /**
     * Writes the full wbGeometry template. The three uid attributes must follow writeStartElement
     * directly, because StAX only accepts attributes before any child is written.
     */
    public void createWbGeometryTag(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement(Constants141.TALVITRO_NS, "wbGeometry");
        writer.writeAttribute("uidWell", uidWell);
        writer.writeAttribute("uidWellbore", uidWellbore);
        // A null uid is written as an empty attribute instead of being left out.
        writer.writeAttribute("uid", Strings.nullToEmpty(uid));
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "nameWell");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "nameWellbore");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "name");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "dTimReport");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "mdBottom");
        writer.writeAttribute("datum", "");
        writer.writeAttribute("uom", "");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "gapAir");
        writer.writeAttribute("uom", "");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "depthWaterMean");
        writer.writeAttribute("uom", "");

        // The call order fixes the element order in the output: section, then commonData, then
        // customData, all after the well-level scalar elements.
        createWbGeometrySectionTag(writer);

        createCommonDataTag(writer);

        writer.writeEmptyElement(Constants141.TALVITRO_NS, "customData");

        writer.writeEndElement();
    }

    /**
     * Writes one wbGeometrySection template, its depth and size leaves with empty uom/datum
     * attributes, and a nested extensionNameValue, then closes the section.
     */
    public void createWbGeometrySectionTag(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement(Constants141.TALVITRO_NS, "wbGeometrySection");
        writer.writeAttribute("uid", "");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "typeHoleCasing");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "mdTop");
        writer.writeAttribute("datum", "");
        writer.writeAttribute("uom", "");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "mdBottom");
        writer.writeAttribute("datum", "");
        writer.writeAttribute("uom", "");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "tvdTop");
        writer.writeAttribute("datum", "");
        writer.writeAttribute("uom", "");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "tvdBottom");
        writer.writeAttribute("datum", "");
        writer.writeAttribute("uom", "");

        writer.writeEmptyElement(Constants141.TALVITRO_NS, "idSection");
        writer.writeAttribute("uom", "");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "odSection");
        writer.writeAttribute("uom", "");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "wtPerLen");
        writer.writeAttribute("uom", "");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "grade");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "curveConductor");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "diaDrift");
        writer.writeAttribute("uom", "");
        writer.writeEmptyElement(Constants141.TALVITRO_NS, "factFric");


        // Each section carries its own extension template, separate from the one inside
        // commonData.
        createExtensionNameValueTag(writer);

        writer.writeEndElement();
    }
}
