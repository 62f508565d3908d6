/*
 * Writes one mudLog query into a StAX XMLStreamWriter: the base class opens the mudLogs root, then
 * one mudLog element carries the well, wellbore and object uids and the requested fields. The
 * constructor fixes every choice. The header flag adds the header fields, an objectGrowing
 * request, startMd/endMd built from the optional range, and the common data at the end. The
 * geologyInterval flag adds empty parameter and geologyInterval templates with nested lithology,
 * qualifier, show, chromatograph and mudGas parts. Elements appear in the order of the write
 * calls, so a new field must be written at its place in that sequence.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.LogDepthIndex;
import net.elsaza.liverig.talvitro.objects.LogIndex;

/**
 * Builds a TALVITRO 1.3.1 mudLog query. Empty elements and attributes in the query ask the server to
 * return those fields, so the XML lists exactly what the response will hold. Subclasses supply the
 * query kind through the base class.
 */
abstract class AbstractMudLogQuery131 extends AbstractQuery131 {
    /**
     * Namespace passed to every start and empty element written below the root, so all mudLog
     * children share one namespace; attributes are written without a namespace.
     */
    private static final String NS_131 = "http://www.talvitro.org/schemas/131";

    private final String uidWell;
    private final String uidWellbore;
    private final String uid;
    /**
     * Source of the objectGrowing value; query calls filters.objectGrowing() on it with no null
     * check, so it must be non-null before query runs.
     */
    private final TalvitroFilters filters;
    /**
     * Optional depth range, allowed only together with header as the constructor enforces; when it
     * is a LogDepthIndex it also supplies the datum attributes.
     */
    private final LogIndex range;
    /**
     * Turns on objectGrowing, dTim, company and engineer fields, startMd/endMd, relatedLog, and
     * the common data and customData written last.
     */
    private final boolean header;
    /**
     * Turns on the parameter and geologyInterval templates, which are written between the header
     * fields and the common data.
     */
    private final boolean geologyInterval;

    AbstractMudLogQuery131(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogIndex range, boolean header, boolean geologyInterval) {
        // Guava checkArgument throws IllegalArgumentException when a range is given without
        // header, because startMd/endMd are written only inside the header block; header=false
        // with a non-null range fails here, while header=true with a null range passes and writes
        // startMd/endMd with no index value.
        Preconditions.checkArgument(header || range == null);

        this.uidWell = uidWell;
        this.uidWellbore = uidWellbore;
        this.uid = uid;
        this.filters = filters;
        this.range = range;
        this.header = header;
        this.geologyInterval = geologyInterval;
    }

    /**
     * Returns the flag fixed at construction; query reads the field directly rather than through
     * this method.
     */
    boolean hasGeologyInterval() { return geologyInterval; }

    @Override
    public String type() {
        return "mudLog";
    }

    @Override
    void query(XMLStreamWriter writer) throws XMLStreamException {
        // Opens the mudLogs root through the base class; the mudLog element below is written
        // inside it.
        writeRootElement(writer, "mudLogs");
        writer.writeStartElement(NS_131, "mudLog");
        writer.writeAttribute("uidWell", uidWell);
        writer.writeAttribute("uidWellbore", uidWellbore);
        // A null uid is written as an empty attribute rather than left out, so the uid attribute
        // is always present; uidWell and uidWellbore are passed to writeAttribute unchanged.
        writer.writeAttribute("uid", Strings.nullToEmpty(uid));

        // These three name fields are requested in every query, whatever the header and geology
        // flags are.
        writer.writeEmptyElement(NS_131, "nameWell");
        writer.writeEmptyElement(NS_131, "nameWellbore");
        writer.writeEmptyElement(NS_131, "name");

        // The filter call runs whether or not header is set, so a query without header can still
        // pass an objectGrowing value.
        QueryUtil.addFilter(writer, NS_131, "objectGrowing", filters.objectGrowing());
        if (header) {
            // When no objectGrowing value was given, an empty objectGrowing is added so the header
            // still asks for it; objectGrowing() returning null or "" takes this branch, a value
            // such as "true" does not.
            if (Strings.isNullOrEmpty(filters.objectGrowing())) {
                writer.writeEmptyElement(NS_131, "objectGrowing");
            }

            writer.writeEmptyElement(NS_131, "dTim");
            writer.writeEmptyElement(NS_131, "mudLogCompany");
            writer.writeEmptyElement(NS_131, "mudLogEngineers");

            // With no range an empty LogIndex is used, so the getters below are called on an
            // object instead of null and startMd/endMd are still written.
            LogIndex index = range != null ? range : new LogIndex();
            // Datum values come only from a LogDepthIndex range; for a plain LogIndex or a null
            // range a new LogDepthIndex is read instead, so the datum attributes are still
            // written. For a plain LogIndex starting at 100 in m, startMd gets uom="m", the datum
            // of the new object and the text of 100.
            LogDepthIndex depthIndex = range instanceof LogDepthIndex ? (LogDepthIndex) range : new LogDepthIndex();
            writer.writeStartElement(NS_131, "startMd");
            // nullToEmpty keeps each uom and datum attribute present even when the range has no
            // unit or datum.
            writer.writeAttribute("uom", Strings.nullToEmpty(index.getStartIndexUom()));
            writer.writeAttribute("datum", Strings.nullToEmpty(depthIndex.getStartIndexDatum()));
            // A null start index writes an empty element; otherwise the element text is the
            // index's toString().
            writer.writeCharacters(index.getStartIndex() != null ? index.getStartIndex().toString() : "");
            writer.writeEndElement();
            writer.writeStartElement(NS_131, "endMd");
            writer.writeAttribute("uom", Strings.nullToEmpty(index.getEndIndexUom()));
            writer.writeAttribute("datum", Strings.nullToEmpty(depthIndex.getEndIndexDatum()));
            // Same rule as startMd: a null end index gives an empty element, so a range with only
            // a start still writes both bounds.
            writer.writeCharacters(index.getEndIndex() != null ? index.getEndIndex().toString() : "");
            writer.writeEndElement();

            writer.writeEmptyElement(NS_131, "relatedLog");
        }

        // An empty element followed by writeAttribute calls receives those attributes, because
        // StAX attaches attributes to the element most recently started or written empty; moving
        // one writeAttribute call moves that attribute to another element.
        if (this.geologyInterval) {
            // parameter is a sibling of geologyInterval inside mudLog and is closed before
            // geologyInterval opens; its empty uid requests parameter uids.
            writer.writeStartElement(NS_131, "parameter");
            writer.writeAttribute("uid", "");
            writer.writeEmptyElement(NS_131, "type");
            writer.writeEmptyElement(NS_131, "dTime");
            // mdTop and mdBottom here and in the blocks below each take both uom and datum; the
            // tvd, rop and other measured fields take uom only.
            writer.writeEmptyElement(NS_131, "mdTop");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("datum", "");
            writer.writeEmptyElement(NS_131, "mdBottom");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("datum", "");
            writer.writeEmptyElement(NS_131, "text");
            writer.writeEndElement();

            // geologyInterval stays open until after the comments field; lithology, show,
            // chromatograph and mudGas are written inside it.
            writer.writeStartElement(NS_131, "geologyInterval");
            writer.writeAttribute("uid", "");
            writer.writeEmptyElement(NS_131, "typeLithology");
            writer.writeEmptyElement(NS_131, "mdTop");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("datum", "");
            writer.writeEmptyElement(NS_131, "mdBottom");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("datum", "");
            writer.writeEmptyElement(NS_131, "dTim");
            writer.writeEmptyElement(NS_131, "tvdTop");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "tvdBase");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "ropAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "ropMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "ropMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "wobAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "tqAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "currentAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "rpmAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "wtMudAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "ecdTdAv");
            writer.writeAttribute("uom", "");
            // dxcAv is written with no uom, unlike the measured fields before it.
            writer.writeEmptyElement(NS_131, "dxcAv");
            // lithology holds the qualifier element and is closed by the second writeEndElement
            // below, not the first.
            writer.writeStartElement(NS_131, "lithology");
            writer.writeAttribute("uid", "");
            writer.writeEmptyElement(NS_131, "type");
            writer.writeEmptyElement(NS_131, "codeLith");
            writer.writeEmptyElement(NS_131, "lithPc");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "description");
            writer.writeEmptyElement(NS_131, "lithClass");
            writer.writeEmptyElement(NS_131, "grainType");
            writer.writeEmptyElement(NS_131, "dunhamClass");
            writer.writeEmptyElement(NS_131, "color");
            writer.writeEmptyElement(NS_131, "texture");
            writer.writeEmptyElement(NS_131, "hardness");
            writer.writeEmptyElement(NS_131, "sizeGrain");
            writer.writeEmptyElement(NS_131, "roundness");
            writer.writeEmptyElement(NS_131, "sorting");
            writer.writeEmptyElement(NS_131, "matrixCement");
            writer.writeEmptyElement(NS_131, "porosityVisible");
            writer.writeEmptyElement(NS_131, "permeability");
            // This densShale and its uom belong to lithology; a second densShale with its own uom
            // is written later directly under geologyInterval.
            writer.writeEmptyElement(NS_131, "densShale");
            writer.writeAttribute("uom", "");

            // qualifier is nested inside lithology and carries its own empty uid and depth pair.
            writer.writeStartElement(NS_131, "qualifier");
            writer.writeAttribute("uid", "");
            writer.writeEmptyElement(NS_131, "type");
            writer.writeEmptyElement(NS_131, "mdTop");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("datum", "");
            writer.writeEmptyElement(NS_131, "mdBottom");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("datum", "");
            writer.writeEmptyElement(NS_131, "abundance");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "abundanceCode");
            writer.writeEmptyElement(NS_131, "description");
            // Closes qualifier only; lithology is still open at this point.
            writer.writeEndElement();

            // Closes lithology, so show and everything after it are children of geologyInterval.
            writer.writeEndElement();

            // show is written without a uid attribute, unlike parameter, geologyInterval,
            // lithology and qualifier.
            writer.writeStartElement(NS_131, "show");
            writer.writeEmptyElement(NS_131, "showRat");
            writer.writeEmptyElement(NS_131, "stainColor");
            writer.writeEmptyElement(NS_131, "stainDistr");
            writer.writeEmptyElement(NS_131, "stainPc");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "natFlorColor");
            writer.writeEmptyElement(NS_131, "natFlorPc");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "natFlorLevel");
            writer.writeEmptyElement(NS_131, "natFlorDesc");
            writer.writeEmptyElement(NS_131, "cutColor");
            writer.writeEmptyElement(NS_131, "cutSpeed");
            writer.writeEmptyElement(NS_131, "cutStrength");
            writer.writeEmptyElement(NS_131, "cutForm");
            writer.writeEmptyElement(NS_131, "cutLevel");
            writer.writeEmptyElement(NS_131, "cutFlorColor");
            writer.writeEmptyElement(NS_131, "cutFlorSpeed");
            writer.writeEmptyElement(NS_131, "cutFlorStrength");
            writer.writeEmptyElement(NS_131, "cutFlorForm");
            writer.writeEmptyElement(NS_131, "cutFlorLevel");
            writer.writeEmptyElement(NS_131, "residueColor");
            writer.writeEmptyElement(NS_131, "showDesc");
            writer.writeEmptyElement(NS_131, "impregnatedLitho");
            writer.writeEmptyElement(NS_131, "odor");
            writer.writeEndElement();

            // For each listed component the Av, Mn and Mx fields are requested, each with an empty
            // uom; acetylene is the single field without that triple.
            writer.writeStartElement(NS_131, "chromatograph");
            writer.writeEmptyElement(NS_131, "dTim");
            writer.writeEmptyElement(NS_131, "mdTop");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("datum", "");
            writer.writeEmptyElement(NS_131, "mdBottom");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("datum", "");
            writer.writeEmptyElement(NS_131, "wtMudIn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "wtMudOut");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "chromType");
            writer.writeEmptyElement(NS_131, "eTimChromCycle");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "chromIntRpt");
            writer.writeEmptyElement(NS_131, "methAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "methMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "methMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "ethAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "ethMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "ethMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "propAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "propMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "propMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "ibutAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "ibutMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "ibutMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "nbutAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "nbutMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "nbutMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "ipentAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "ipentMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "ipentMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "npentAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "npentMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "npentMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "epentAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "epentMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "epentMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "ihexAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "ihexMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "ihexMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "nhexAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "nhexMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "nhexMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "co2Av");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "co2Mn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "co2Mx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "h2sAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "h2sMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "h2sMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "acetylene");
            writer.writeAttribute("uom", "");
            writer.writeEndElement();

            // mudGas is closed on its own so the fields that follow sit directly in
            // geologyInterval.
            writer.writeStartElement(NS_131, "mudGas");
            writer.writeEmptyElement(NS_131, "gasAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "gasPeak");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "gasPeakType");
            writer.writeEmptyElement(NS_131, "gasBackgnd");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "gasConAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "gasConMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "gasTrip");
            writer.writeAttribute("uom", "");
            writer.writeEndElement();

            // These fields are children of geologyInterval and are closed by the writeEndElement
            // after comments.
            writer.writeEmptyElement(NS_131, "densBulk");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "densShale");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "calcite");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "dolomite");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "cec");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "qft");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "calcStab");
            writer.writeAttribute("uom", "");
            // The name and stratigraphic fields take no uom attribute, unlike the measured fields
            // around them.
            writer.writeEmptyElement(NS_131, "nameFormation");
            writer.writeEmptyElement(NS_131, "lithostratigraphic");
            writer.writeEmptyElement(NS_131, "chronostratigraphic");
            writer.writeEmptyElement(NS_131, "sizeMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "sizeMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "lenPlug");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(NS_131, "description");
            writer.writeEmptyElement(NS_131, "cuttingFluid");
            writer.writeEmptyElement(NS_131, "cleaningMethod");
            writer.writeEmptyElement(NS_131, "dryingMethod");
            writer.writeEmptyElement(NS_131, "comments");
            // Closes geologyInterval; parameter was closed earlier, so mudLog is again the open
            // element.
            writer.writeEndElement();
        }

        // writeCommonData and customData come after any geology content and only with header, so a
        // geology-only query ends right after geologyInterval.
        if (header) {
            writeCommonData(writer);
            writer.writeEmptyElement(NS_131, "customData");
        }
        // Closes the mudLog element started at the top of this method.
        writer.writeEndElement();
    }
}
