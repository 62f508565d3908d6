/*
 * Produces the XML body of a TALVITRO 1.3.1 tubular read request, with its shape fixed at
 * construction by two flags. query() passes the root name to the inherited writeRootElement and
 * then writes one tubular element carrying the well, wellbore and tubular uids. It then writes
 * three name fields that appear in every request. When tubularComponent is set, a large nested
 * template of assembly and component fields follows. When header is set, the inherited common data
 * and a customData element come last. All element writes go through the single writer passed in,
 * and the nesting depends entirely on the order and balance of start and end calls.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Strings;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.talvitro.TalvitroFilters;

/**
 * Builds a TALVITRO 1.3.1 tubular query template: a tubular element keyed by well, wellbore and
 * tubular uid, with empty child elements marking which fields the server should return.
 */
abstract class AbstractTubularQuery131 extends AbstractQuery131 {

    /**
     * Namespace for every element written by query(); changing it moves the whole request, nested
     * groups included, into another namespace.
     */
    private static final String TALVITRO_NS = "http://www.talvitro.org/schemas/131";

    /**
     * Written unchanged as the uidWell attribute; unlike uid, it gets no null substitution here.
     */
    private final String uidWell;
    private final String uidWellbore;
    /**
     * May be null: query() writes it through nullToEmpty, so the uid attribute is always present.
     */
    private final String uid;
    private final TalvitroFilters filters;
    /**
     * When true, query() appends writeCommonData output and an empty customData inside tubular,
     * after the name fields and any component template.
     */
    private final boolean header;
    /**
     * When true, query() adds the assembly-level fields and the full tubularComponent template;
     * hasTubularComponent exposes this flag.
     */
    private final boolean tubularComponent;

    /**
     * Stores every argument as given, with no checks; the two booleans fix which of four document
     * shapes query() emits.
     */
    AbstractTubularQuery131(String uidWell, String uidWellbore, String uid, TalvitroFilters filters,
                            boolean header, boolean tubularComponent) {
        this.uidWell = uidWell;
        this.uidWellbore = uidWellbore;
        this.uid = uid;
        this.filters = filters;
        this.header = header;
        this.tubularComponent = tubularComponent;
    }

    /**
     * Package-private read of the flag, so subclasses or package code can branch on whether the
     * large component template is being requested.
     */
    boolean hasTubularComponent() {
        return tubularComponent;
    }

    @Override
    public String type() {
        return "tubular";
    }

    @Override
    void query(XMLStreamWriter writer) throws XMLStreamException {
        // Must come before the tubular start so that tubular is written after, and nested under,
        // whatever the root call opens.
        writeRootElement(writer, "tubulars");
        writer.writeStartElement(TALVITRO_NS, "tubular");
        writer.writeAttribute("uidWell", uidWell);
        writer.writeAttribute("uidWellbore", uidWellbore);
        // A null uid becomes an empty attribute, for example uid == null gives uid="" rather than
        // a missing attribute or a writer error.
        writer.writeAttribute("uid", Strings.nullToEmpty(uid));
        // These three empty name fields are requested whatever the flags are.
        writer.writeEmptyElement(TALVITRO_NS, "nameWell");
        writer.writeEmptyElement(TALVITRO_NS, "nameWellbore");
        writer.writeEmptyElement(TALVITRO_NS, "name");
        if (tubularComponent) {
            // Assembly-level fields sit directly in tubular, ahead of the tubularComponent
            // element.
            writer.writeEmptyElement(TALVITRO_NS, "typeTubularAssy");
            writer.writeEmptyElement(TALVITRO_NS, "valveFloat");
            writer.writeEmptyElement(TALVITRO_NS, "sourceNuclear");
            writer.writeEmptyElement(TALVITRO_NS, "diaHoleAssy");
            // In StAX, an attribute written right after writeEmptyElement lands on that empty
            // element, so this gives diaHoleAssy uom="" to mark the unit as wanted too; every
            // later writeAttribute("uom", "") follows the same pattern for the element just before
            // it.
            writer.writeAttribute("uom", "");
            // Opens tubularComponent, which stays open until the last end call in this block;
            // every nested group inside must be opened and closed in pairs so the final close
            // lands on it.
            writer.writeStartElement(TALVITRO_NS, "tubularComponent");
            // An empty uid attribute on the component template, in the same empty-marker style as
            // the uom attributes.
            writer.writeAttribute("uid", "");
            writer.writeEmptyElement(TALVITRO_NS, "typeTubularComp");
            writer.writeEmptyElement(TALVITRO_NS, "sequence");
            writer.writeEmptyElement(TALVITRO_NS, "description");
            writer.writeEmptyElement(TALVITRO_NS, "id");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "od");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "odMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "len");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "lenJointAv");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "numJointStand");
            writer.writeEmptyElement(TALVITRO_NS, "wtPerLen");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "grade");
            writer.writeEmptyElement(TALVITRO_NS, "odDrift");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "tensYield");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "tqYield");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "stressFatig");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "lenFishneck");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "idFishneck");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "odFishneck");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "disp");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "presBurst");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "presCollapse");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "classService");
            writer.writeEmptyElement(TALVITRO_NS, "wearWall");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "thickWall");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "configCon");
            writer.writeEmptyElement(TALVITRO_NS, "bendStiffness");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "axialStiffness");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "torsionalStiffness");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "typeMaterial");
            writer.writeEmptyElement(TALVITRO_NS, "doglegMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "vendor");
            writer.writeEmptyElement(TALVITRO_NS, "model");
            // nameTag has child fields, so it is a start element with its own closing call rather
            // than an empty element.
            writer.writeStartElement(TALVITRO_NS, "nameTag");
            writer.writeAttribute("uid", "");
            writer.writeEmptyElement(TALVITRO_NS, "name");
            writer.writeEmptyElement(TALVITRO_NS, "numberingScheme");
            writer.writeEmptyElement(TALVITRO_NS, "technology");
            writer.writeEmptyElement(TALVITRO_NS, "location");
            writer.writeEmptyElement(TALVITRO_NS, "installationDate");
            writer.writeEmptyElement(TALVITRO_NS, "installationCompany");
            writer.writeEmptyElement(TALVITRO_NS, "mountingCode");
            writer.writeEmptyElement(TALVITRO_NS, "comment");
            writer.writeEndElement();
            // Unlike nameTag, nozzle, connection, sensor, stabilizer and bend, the bitRecord group
            // gets no uid attribute.
            writer.writeStartElement(TALVITRO_NS, "bitRecord");
            writer.writeEmptyElement(TALVITRO_NS, "numBit");
            writer.writeEmptyElement(TALVITRO_NS, "diaBit");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "diaPassThru");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "diaPilot");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "manufacturer");
            writer.writeEmptyElement(TALVITRO_NS, "typeBit");
            writer.writeEmptyElement(TALVITRO_NS, "cost");
            // cost carries an empty currency attribute, not uom; it is the only field here with a
            // different attribute name.
            writer.writeAttribute("currency", "");
            writer.writeEmptyElement(TALVITRO_NS, "codeIADC");
            writer.writeEmptyElement(TALVITRO_NS, "condInitInner");
            writer.writeEmptyElement(TALVITRO_NS, "condInitOuter");
            writer.writeEmptyElement(TALVITRO_NS, "condInitDull");
            writer.writeEmptyElement(TALVITRO_NS, "condInitLocation");
            writer.writeEmptyElement(TALVITRO_NS, "condInitBearing");
            writer.writeEmptyElement(TALVITRO_NS, "condInitGauge");
            writer.writeEmptyElement(TALVITRO_NS, "condInitOther");
            writer.writeEmptyElement(TALVITRO_NS, "condInitReason");
            writer.writeEmptyElement(TALVITRO_NS, "condFinalInner");
            writer.writeEmptyElement(TALVITRO_NS, "condFinalOuter");
            writer.writeEmptyElement(TALVITRO_NS, "condFinalDull");
            writer.writeEmptyElement(TALVITRO_NS, "condFinalLocation");
            writer.writeEmptyElement(TALVITRO_NS, "condFinalBearing");
            writer.writeEmptyElement(TALVITRO_NS, "condFinalGauge");
            writer.writeEmptyElement(TALVITRO_NS, "condFinalOther");
            writer.writeEmptyElement(TALVITRO_NS, "condFinalReason");
            writer.writeEmptyElement(TALVITRO_NS, "drive");
            writer.writeEmptyElement(TALVITRO_NS, "bitClass");
            writer.writeEmptyElement(TALVITRO_NS, "customData");
            writer.writeEndElement();
            // areaNozzleFlow is a direct child of tubularComponent, written between the bitRecord
            // and nozzle groups.
            writer.writeEmptyElement(TALVITRO_NS, "areaNozzleFlow");
            writer.writeAttribute("uom", "");
            writer.writeStartElement(TALVITRO_NS, "nozzle");
            writer.writeAttribute("uid", "");
            writer.writeEmptyElement(TALVITRO_NS, "index");
            writer.writeEmptyElement(TALVITRO_NS, "diaNozzle");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "typeNozzle");
            // Names such as len, customData and sensor repeat in several groups; only the parent
            // element written around them tells them apart.
            writer.writeEmptyElement(TALVITRO_NS, "len");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "orientation");
            writer.writeEmptyElement(TALVITRO_NS, "customData");
            writer.writeEndElement();
            writer.writeStartElement(TALVITRO_NS, "connection");
            writer.writeAttribute("uid", "");
            writer.writeEmptyElement(TALVITRO_NS, "id");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "od");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "len");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "typeThread");
            writer.writeEmptyElement(TALVITRO_NS, "sizeThread");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "tensYield");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "tqYield");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "position");
            writer.writeEmptyElement(TALVITRO_NS, "criticalCrossSection");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "presLeak");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "tqMakeup");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "customData");
            writer.writeEndElement();
            writer.writeStartElement(TALVITRO_NS, "jar");
            writer.writeEmptyElement(TALVITRO_NS, "forUpSet");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "forDownSet");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "forUpTrip");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "forDownTrip");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "forPmpOpen");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "forSealFric");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "typeJar");
            writer.writeEmptyElement(TALVITRO_NS, "jarAction");
            writer.writeEmptyElement(TALVITRO_NS, "customData");
            writer.writeEndElement();
            // mwdTool holds a nested sensor group, so two closes are needed: the first ends sensor
            // and the second ends mwdTool.
            writer.writeStartElement(TALVITRO_NS, "mwdTool");
            writer.writeEmptyElement(TALVITRO_NS, "flowrateMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "flowrateMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "tempMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "idEquv");
            writer.writeAttribute("uom", "");
            writer.writeStartElement(TALVITRO_NS, "sensor");
            writer.writeAttribute("uid", "");
            writer.writeEmptyElement(TALVITRO_NS, "typeMeasurement");
            writer.writeEmptyElement(TALVITRO_NS, "offsetBot");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "comments");
            writer.writeEmptyElement(TALVITRO_NS, "customData");
            writer.writeEndElement();
            // Written after sensor is closed, so this customData belongs to mwdTool, not to
            // sensor.
            writer.writeEmptyElement(TALVITRO_NS, "customData");
            // Closes mwdTool.
            writer.writeEndElement();
            writer.writeStartElement(TALVITRO_NS, "motor");
            writer.writeEmptyElement(TALVITRO_NS, "offsetTool");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "presLossFact");
            writer.writeEmptyElement(TALVITRO_NS, "flowrateMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "flowrateMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "diaRotorNozzle");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "clearanceBearBox");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "lobesRotor");
            writer.writeEmptyElement(TALVITRO_NS, "lobesStator");
            writer.writeEmptyElement(TALVITRO_NS, "typeBearing");
            writer.writeEmptyElement(TALVITRO_NS, "tempOpMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "rotorCatcher");
            writer.writeEmptyElement(TALVITRO_NS, "dumpValve");
            writer.writeEmptyElement(TALVITRO_NS, "diaNozzle");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "rotatable");
            writer.writeEmptyElement(TALVITRO_NS, "bendSettingsMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "bendSettingsMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "customData");
            writer.writeEndElement();
            writer.writeStartElement(TALVITRO_NS, "stabilizer");
            writer.writeAttribute("uid", "");
            writer.writeEmptyElement(TALVITRO_NS, "lenBlade");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "lenBladeGauge");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "odBladeMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "odBladeMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "distBladeBot");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "shapeBlade");
            writer.writeEmptyElement(TALVITRO_NS, "factFric");
            writer.writeEmptyElement(TALVITRO_NS, "typeBlade");
            writer.writeEmptyElement(TALVITRO_NS, "customData");
            writer.writeEndElement();
            writer.writeStartElement(TALVITRO_NS, "bend");
            writer.writeAttribute("uid", "");
            writer.writeEmptyElement(TALVITRO_NS, "angle");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "distBendBot");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "customData");
            writer.writeEndElement();
            writer.writeStartElement(TALVITRO_NS, "holeOpener");
            writer.writeEmptyElement(TALVITRO_NS, "typeHoleOpener");
            writer.writeEmptyElement(TALVITRO_NS, "numCutter");
            writer.writeEmptyElement(TALVITRO_NS, "manufacturer");
            writer.writeEmptyElement(TALVITRO_NS, "diaHoleOpener");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "customData");
            writer.writeEndElement();
            // rotarySteerableTool also nests a sensor, with the same two-level close as mwdTool.
            writer.writeStartElement(TALVITRO_NS, "rotarySteerableTool");
            writer.writeEmptyElement(TALVITRO_NS, "deflectionMethod");
            writer.writeEmptyElement(TALVITRO_NS, "bendAngle");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "bendOffset");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "holeSizeMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "holeSizeMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "wobMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "operatingSpeed");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "speedMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "flowRateMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "flowRateMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "downLinkFlowRateMn");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "downLinkFlowRateMx");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "pressLossFact");
            writer.writeEmptyElement(TALVITRO_NS, "padCount");
            writer.writeEmptyElement(TALVITRO_NS, "padLen");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "padWidth");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "padOffset");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "openPadOd");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "closePadOd");
            writer.writeAttribute("uom", "");
            writer.writeStartElement(TALVITRO_NS, "sensor");
            writer.writeAttribute("uid", "");
            writer.writeEmptyElement(TALVITRO_NS, "typeMeasurement");
            writer.writeEmptyElement(TALVITRO_NS, "offsetBot");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement(TALVITRO_NS, "comments");
            writer.writeEmptyElement(TALVITRO_NS, "customData");
            writer.writeEndElement();
            // After the nested sensor closes, this customData belongs to rotarySteerableTool.
            writer.writeEmptyElement(TALVITRO_NS, "customData");
            writer.writeEndElement();
            // This customData is a direct child of tubularComponent, since rotarySteerableTool was
            // closed just before.
            writer.writeEmptyElement(TALVITRO_NS, "customData");
            // Closes tubularComponent and returns the writer to tubular level; an unbalanced pair
            // above would misplace the header fields written below.
            writer.writeEndElement();
        }
        // Header data follows the component template inside tubular; what writeCommonData adds
        // comes from the inherited method.
        if (header) {
            writeCommonData(writer);
            writer.writeEmptyElement(TALVITRO_NS, "customData");
        }
        // Closes tubular. With both flags false, the output is tubular with uidWell, uidWellbore
        // and uid attributes around empty nameWell, nameWellbore and name elements.
        writer.writeEndElement();
    }
}
