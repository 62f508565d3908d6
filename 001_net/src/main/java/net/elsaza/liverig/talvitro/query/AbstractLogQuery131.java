/*
 * Writes a TALVITRO 1.3.1 log query into a StAX writer. query() first emits the logs root and one
 * log element with the well, wellbore and log identifiers, then adds groups of empty request
 * fields chosen by the HeaderElements flags: short-header fields, index fields driven by the
 * optional LogRange, full curve metadata, a data placeholder when logData is set, and finally
 * common and custom data. The constructor checks that a range is only supplied when the header
 * asks for index fields, since the range is read only inside that block. All state is final and
 * set once, so one instance writes the same template on every call.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.talvitro.HeaderElements;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.LogDateTimeIndex;
import net.elsaza.liverig.talvitro.objects.LogIndex;
import net.elsaza.liverig.talvitro.objects.LogRange;

/**
 * Builds a TALVITRO 1.3.1 log query template: empty elements and attributes mark the fields the
 * server should return, filled ones act as selection criteria.
 */
abstract class AbstractLogQuery131 extends AbstractQuery131 {
    private final String uidWell;
    private final String uidWellbore;
    private final String uid;
    private final TalvitroFilters filters;
    /**
     * Optional index window, either a LogIndex or a LogDateTimeIndex; any other LogRange kind
     * contributes only its step increment.
     */
    private final LogRange range;
    private final HeaderElements header;
    /**
     * When true, an empty logData/data pair is written so the data rows are asked for as well as
     * the header.
     */
    private final boolean logData;

    AbstractLogQuery131(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogRange range, HeaderElements header, boolean logData) {
        // A range combined with a header that has no index fields is rejected with
        // IllegalArgumentException, because query() reads range only inside the hasIndex block and
        // would otherwise drop it without notice; header must be non-null since it is dereferenced
        // here.
        Preconditions.checkArgument(header.hasIndex() || range == null);
        this.uidWell = uidWell;
        this.uidWellbore = uidWellbore;
        this.uid = uid;
        this.filters = filters;
        this.range = range;
        this.header = header;
        this.logData = logData;
    }

    /**
     * Exposes the logData flag to subclasses and other classes in the package without exposing the
     * field.
     */
    boolean hasLogData() {
        return logData;
    }

    @Override
    public String type() {
        return "log";
    }

    @Override
    void query(XMLStreamWriter writer) throws XMLStreamException {
        // Opens the plural root through the shared base helper; every element below nests inside
        // the single log element opened next.
        this.writeRootElement(writer, "logs");
        writer.writeStartElement("http://www.talvitro.org/schemas/131", "log");
        writer.writeAttribute("uidWell", this.uidWell);
        writer.writeAttribute("uidWellbore", this.uidWellbore);
        // A null uid is written as an empty attribute, which under the template rule marks it as a
        // field to return rather than a filter on one log.
        writer.writeAttribute("uid", Strings.nullToEmpty(this.uid));
        writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "nameWell");
        writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "nameWellbore");
        writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "name");
        // The objectGrowing filter value goes to the shared helper; the short-header block adds an
        // empty objectGrowing request element only when that value is null or empty, i.e. when no
        // filter value was given.
        QueryUtil.addFilter(writer, "http://www.talvitro.org/schemas/131", "objectGrowing", this.filters.objectGrowing());
        if (this.header.hasShortHeader()) {
            if (Strings.isNullOrEmpty(this.filters.objectGrowing()))
                writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "objectGrowing");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "dataRowCount");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "serviceCompany");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "runNumber");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "bhaRunNumber");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "pass");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "creationDate");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "description");
        }
        if (this.header.hasIndex()) {
            // Both casts fall back to default-constructed objects, so the start/end index and
            // date-time elements below are written from some instance whichever subtype range is,
            // or when it is null.
            LogIndex index = range instanceof LogIndex ? (LogIndex)range : new LogIndex();
            LogDateTimeIndex dateTimeIndex = range instanceof LogDateTimeIndex ? (LogDateTimeIndex)range : new LogDateTimeIndex();
            // indexType choice: a LogIndex with a set index type writes its text, any
            // LogDateTimeIndex writes the literal date time, and everything else, including a
            // LogIndex whose type is null or a null range, writes an empty element that requests
            // the value; for example a LogDateTimeIndex range takes the second branch even though
            // index is then the fresh LogIndex.
            if (range instanceof LogIndex && index.getIndexType() != null) {
                writer.writeStartElement("http://www.talvitro.org/schemas/131", "indexType");
                writer.writeCharacters(index.getIndexType().toString());
                writer.writeEndElement();
            } else if (range instanceof LogDateTimeIndex) {
                writer.writeStartElement("http://www.talvitro.org/schemas/131", "indexType");
                writer.writeCharacters("date time");
                writer.writeEndElement();
            } else {
                writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "indexType");
            }
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "startIndex");
            // Null unit and null index both become empty, so with no LogIndex the element goes out
            // with an empty uom and no text, a request for the server's value.
            writer.writeAttribute("uom", Strings.nullToEmpty(index.getStartIndexUom()));
            writer.writeCharacters(index.getStartIndex() != null ? index.getStartIndex().toString() : "");
            writer.writeEndElement();
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "endIndex");
            writer.writeAttribute("uom", Strings.nullToEmpty(index.getEndIndexUom()));
            writer.writeCharacters(index.getEndIndex() != null ? index.getEndIndex().toString() : "");
            writer.writeEndElement();
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "stepIncrement");
            // The step increment is read from range directly because it belongs to LogRange
            // itself; numerator and denominator are always sent as empty request attributes.
            writer.writeAttribute("uom", range != null ? Strings.nullToEmpty(range.getStepIncrementUom()) : "");
            writer.writeAttribute("numerator", "");
            writer.writeAttribute("denominator", "");
            // With no step value the element stays empty: a range whose step is null but whose
            // unit is m yields uom m and no text.
            if (range != null && range.getStepIncrement() != null)
                writer.writeCharacters(String.valueOf(range.getStepIncrement()));
            writer.writeEndElement();
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "startDateTimeIndex");
            // Date-time bounds come from dateTimeIndex, which is a fresh object unless range is a
            // LogDateTimeIndex; null bounds become empty text.
            writer.writeCharacters(Strings.nullToEmpty(dateTimeIndex.getStartDateTimeIndex()));
            writer.writeEndElement();
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "endDateTimeIndex");
            writer.writeCharacters(Strings.nullToEmpty(dateTimeIndex.getEndDateTimeIndex()));
            writer.writeEndElement();
        }
        // Second short-header group, kept separate so these fields are written after the index
        // fields rather than with the first group.
        if (this.header.hasShortHeader()) {
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "direction");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "indexCurve");
            // Attributes written right after writeEmptyElement attach to that empty element, so
            // columnIndex belongs to indexCurve and the four below belong to logParam.
            writer.writeAttribute("columnIndex", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "nullValue");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "logParam");
            writer.writeAttribute("index", "");
            writer.writeAttribute("name", "");
            writer.writeAttribute("uom", "");
            writer.writeAttribute("description", "");
        }
        if (this.header.hasFullHeader()) {
            // The full header asks for one logCurveInfo template whose children cover the curve
            // fields, with an axisDefinition nested inside it.
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "logCurveInfo");
            writer.writeAttribute("uid", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "mnemonic");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "classTalvitro");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "unit");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "mnemAlias");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "nullValue");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "alternateIndex");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "wellDatum");
            writer.writeAttribute("uidRef", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "minIndex");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "maxIndex");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "minDateTimeIndex");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "maxDateTimeIndex");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "columnIndex");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "curveDescription");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "sensorOffset");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "dataSource");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "densData");
            writer.writeAttribute("uom", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "traceState");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "traceOrigin");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "typeLogData");
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "axisDefinition");
            writer.writeAttribute("uid", "");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "order");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "count");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "name");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "propertyType");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "uom");
            // The first end closes axisDefinition and the second closes logCurveInfo; dropping
            // either leaves the log element unbalanced.
            writer.writeEndElement();
            writer.writeEndElement();
        }
        if (this.logData) {
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "logData");
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "data");
            writer.writeEndElement();
        }
        // Common data and custom data come last, and only with the short header.
        if (this.header.hasShortHeader()) {
            this.writeCommonData(writer);
            writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "customData");
        }
        // Closes the log element opened at the start of query().
        writer.writeEndElement();
    }
}
