/*
 * Writes a TALVITRO 1.3.1 trajectory query template: a trajectorys root holding one trajectory,
 * selected by well, wellbore and optional uid attributes. Two switches fixed at construction
 * choose its contents. header adds the trajectory-level fields (parent reference, times, depth
 * bounds, corrections, flags, commonData and customData). trajectoryStation adds one template
 * station with all its nested groups. A depth range is allowed only with header, because it is
 * written into mdMn and mdMx, which appear only in the header block.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.LogDepthIndex;
import net.elsaza.liverig.talvitro.objects.LogIndex;

abstract class AbstractTrajectoryQuery131 extends AbstractQuery131 {

    /**
     * Written as attributes on the trajectory element. uid may be null and is then written as an
     * empty attribute.
     */
    private final String uidWell;
    private final String uidWellbore;
    private final String uid;
    /**
     * Must be non-null, because query() reads objectGrowing from it on every call.
     */
    private final TalvitroFilters filters;
    /**
     * Optional depth bounds written into mdMn and mdMx. The constructor allows a non-null value
     * only when header is true.
     */
    private final LogIndex range;
    /**
     * When true, the trajectory-level fields are written: most before any station, and commonData
     * and customData after it.
     */
    private final boolean header;
    /**
     * When true, one trajectoryStation template with its nested rawData, corUsed, valid,
     * matrixCov, location, sourceStation and commonData groups is added.
     */
    private final boolean trajectoryStation;

    AbstractTrajectoryQuery131(String uidWell, String uidWellbore,
                               String uid,
                               TalvitroFilters filters,
                               LogIndex range,
                               boolean header, boolean trajectoryStation) {
        // Rejects a range without header, since the range would otherwise be silently dropped. For
        // example, header false with a non-null range throws IllegalArgumentException, while
        // header false with a null range is accepted.
        Preconditions.checkArgument(header || range == null);
        this.uidWell = uidWell;
        this.uidWellbore = uidWellbore;
        this.uid = uid;
        this.filters = filters;
        this.range = range;
        this.header = header;
        this.trajectoryStation = trajectoryStation;
    }

    /**
     * Exposes the station switch to code in the same package.
     */
    boolean hasTrajectoryStation() {
        return trajectoryStation;
    }

    @Override
    public String type() {
        return "trajectory";
    }

    @Override
    void query(XMLStreamWriter writer) throws XMLStreamException {
        // Opens the trajectorys root and makes the 131 namespace the default, so every element
        // written below comes out without a prefix.
        writeRootElement(writer, "trajectorys");
        writer.writeStartElement("http://www.talvitro.org/schemas/131", "trajectory");
        writer.writeAttribute("uidWell", uidWell);
        writer.writeAttribute("uidWellbore", uidWellbore);
        // A null uid becomes an empty attribute rather than being left out.
        writer.writeAttribute("uid", Strings.nullToEmpty(uid));
        // These three empty elements are written whatever the switches are, so every response can
        // carry the well, wellbore and trajectory names.
        writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "nameWell");
        writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "nameWellbore");
        writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "name");
        QueryUtil.addFilter(writer, "http://www.talvitro.org/schemas/131", "objectGrowing",
                filters.objectGrowing());
        if (header) {
            // Writes an empty objectGrowing only when the filter value is null or empty. With a
            // non-empty filter, the only objectGrowing output is whatever addFilter wrote above,
            // so it is not written twice.
            if (Strings.isNullOrEmpty(filters.objectGrowing()))
                writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "objectGrowing");
            // parentTrajectory is opened as a container so its two empty children nest inside it.
            // The writeEndElement after them closes it and must stay paired with this call.
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "parentTrajectory");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "trajectoryReference");
            // In StAX, an attribute applies to the element just written, including one from
            // writeEmptyElement. Each attribute call must therefore directly follow its element,
            // with nothing written in between.
            writer.writeAttribute("uidRef", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "wellboreParent");
            writer.writeAttribute("uidRef", "");
            writer.writeEndElement();
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "dTimTrajStart");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "dTimTrajEnd");
            // With no range, a default LogIndex and LogDepthIndex supply the bounds, so mdMn and
            // mdMx are still written. The datum comes only from a LogDepthIndex. For a plain
            // LogIndex range, uom and value come from the range, but datum is read from a fresh
            // LogDepthIndex. Any null getter result is written as empty.
            LogIndex index = range != null ? range : new LogIndex();
            LogDepthIndex depthIndex = range instanceof LogDepthIndex ? (LogDepthIndex) range : new LogDepthIndex();
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "mdMn");
            // Example: a LogDepthIndex with start uom m, start datum D and a start index whose
            // toString is 100 gives an mdMn with uom m, datum D and text 100. A null start index
            // leaves the text empty.
            writer.writeAttribute("uom", Strings.nullToEmpty(index.getStartIndexUom()));
            writer.writeAttribute("datum", Strings.nullToEmpty(depthIndex.getStartIndexDatum()));
            writer.writeCharacters(index.getStartIndex() != null ? index.getStartIndex().toString() : "");
            writer.writeEndElement();
            // mdMx mirrors mdMn but uses the end uom, end datum and end index.
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "mdMx");
            writer.writeAttribute("uom", Strings.nullToEmpty(index.getEndIndexUom()));
            writer.writeAttribute("datum", Strings.nullToEmpty(depthIndex.getEndIndexDatum()));
            writer.writeCharacters(index.getEndIndex() != null ? index.getEndIndex().toString() : "");
            writer.writeEndElement();
            // The remaining header fields are empty request elements. Those that carry measures
            // get an empty uom attribute so the unit can be returned along with the value.
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "serviceCompany");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "magDeclUsed");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "gridCorUsed");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "aziVertSect");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "dispNsVertSectOrig");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "dispEwVertSectOrig");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "definitive");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "memory");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "finalTraj");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "aziRef");
        }
        if (trajectoryStation) {
            // A single template station is written, with an empty uid. Its measured fields each
            // get empty uom attributes, and md, tvd, mdDelta and tvdDelta also get empty datum
            // attributes.
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "trajectoryStation");
            writer.writeAttribute("uid", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "target");
            writer.writeAttribute("uidRef", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "dTimStn");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "typeTrajStation");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "typeSurveyTool");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "md");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("datum", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "tvd");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("datum", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "incl");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "azi");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "mtf");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "gtf");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "dispNs");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "dispEw");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "vertSect");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "dls");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "rateTurn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "rateBuild");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "mdDelta");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("datum", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "tvdDelta");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("datum", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "modelToolError");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "gravTotalUncert");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "dipAngleUncert");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "magTotalUncert");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "gravAccelCorUsed");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "magXAxialCorUsed");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "sagCorUsed");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "magDrlstrCorUsed");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "gravTotalFieldReference");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "magTotalFieldReference");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "magDipAngleReference");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "magModelUsed");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "magModelValid");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "geoModelUsed");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "statusTrajStation");
            // rawData, corUsed, valid and matrixCov are containers. Each child must be written
            // between the group's writeStartElement and its matching writeEndElement, or it would
            // land in the wrong group.
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "rawData");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "gravAxialRaw");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "gravTran1Raw");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "gravTran2Raw");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "magAxialRaw");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "magTran1Raw");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "magTran2Raw");
            writer.writeAttribute("uom", "");
            writer.writeEndElement();
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "corUsed");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "gravAxialAccelCor");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "gravTran1AccelCor");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "gravTran2AccelCor");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "magAxialDrlstrCor");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "magTran1DrlstrCor");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "magTran2DrlstrCor");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "sagIncCor");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "sagAziCor");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "stnMagDeclUsed");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "stnGridCorUsed");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "dirSensorOffset");
            writer.writeAttribute("uom", "");
            writer.writeEndElement();
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "valid");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "magTotalFieldCalc");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "magDipAngleCalc");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "gravTotalFieldCalc");
            writer.writeAttribute("uom", "");
            writer.writeEndElement();
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "matrixCov");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "varianceNN");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "varianceNE");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "varianceNVert");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "varianceEE");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "varianceEVert");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "varianceVertVert");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "biasN");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "biasE");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "biasVert");
            writer.writeAttribute("uom", "");
            writer.writeEndElement();
            // location takes its empty uid before any child is written. Once a child is written,
            // later attributes would no longer attach to location.
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "location");
            writer.writeAttribute("uid", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "wellCRS");
            writer.writeAttribute("uidRef", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "latitude");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "longitude");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "original");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "description");
            writer.writeEndElement();
            // sourceStation holds a stationReference plus two references whose uidRef attributes
            // are left empty.
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "sourceStation");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "stationReference");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "trajectoryParent");
            writer.writeAttribute("uidRef", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "wellboreParent");
            writer.writeAttribute("uidRef", "");
            writer.writeEndElement();
            // The station's own commonData goes inside trajectoryStation, before the
            // writeEndElement that closes the station.
            writeCommonData(writer);
            writer.writeEndElement();
        }
        // The header's commonData and customData are written after any station. With both switches
        // set, the header fields are therefore split around the station block.
        if (header) {
            writeCommonData(writer);
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "customData");
        }
        // Closes trajectory only. The trajectorys root stays open until writeEndDocument in
        // AbstractQuery.query(). Every writeEndElement closes the most recent open element, so
        // each branch above must end at the same depth it started from.
        writer.writeEndElement();
    }

}
