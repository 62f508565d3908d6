/*
 * Writes a TALVITRO 1.4.1 log query into a StAX writer from the well, wellbore and log
 * identifiers, an objectGrowing filter and an optional LogRange. query() opens the logs root,
 * writes one log element and then adds only the index elements that the range type and its set
 * values call for, so a null range yields just the identifiers and the filter. Fields are final,
 * so every call writes the same query.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Strings;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.LogDateTimeIndex;
import net.elsaza.liverig.talvitro.objects.LogIndex;
import net.elsaza.liverig.talvitro.objects.LogRange;

/**
 * Builds a TALVITRO 1.4.1 log query. Unlike 1.3.1, only the elements that carry criteria are
 * written; anything absent is not sent.
 */
abstract class AbstractLogQuery141 extends AbstractQuery141 {
    private final String uidWell;
    private final String uidWellbore;
    private final String uid;
    private final TalvitroFilters filters;
    /**
     * Null, a LogIndex, a LogDateTimeIndex or another LogRange; only the first two add index
     * bounds, while any non-null range can add a step increment.
     */
    private final LogRange range;

    AbstractLogQuery141(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogRange range) {
        this.uidWell = uidWell;
        this.uidWellbore = uidWellbore;
        this.uid = uid;
        this.filters = filters;
        this.range = range;
    }

    @Override
    public String type() {
        return "log";
    }

    @Override
    void query(XMLStreamWriter writer) throws XMLStreamException {
        this.writeRootElement(writer, "logs");
        writer.writeStartElement("http://www.talvitro.org/schemas/1series", "log");
        writer.writeAttribute("uidWell", this.uidWell);
        writer.writeAttribute("uidWellbore", this.uidWellbore);
        // A null uid becomes an empty attribute rather than being left out.
        writer.writeAttribute("uid", Strings.nullToEmpty(this.uid));
        QueryUtil.addFilter(writer, "http://www.talvitro.org/schemas/1series", "objectGrowing", this.filters.objectGrowing());
        // For a LogIndex, indexType is sent only when set, but startIndex and endIndex are always
        // written, with empty unit and text when those values are null.
        if (range instanceof LogIndex) {
            LogIndex index = (LogIndex)range;
            if (index.getIndexType() != null) {
                writer.writeStartElement("http://www.talvitro.org/schemas/1series", "indexType");
                writer.writeCharacters(index.getIndexType().toString());
                writer.writeEndElement();
            }
            writer.writeStartElement("http://www.talvitro.org/schemas/1series", "startIndex");
            writer.writeAttribute("uom", Strings.nullToEmpty(index.getStartIndexUom()));
            writer.writeCharacters(index.getStartIndex() != null ? index.getStartIndex().toString() : "");
            writer.writeEndElement();
            writer.writeStartElement("http://www.talvitro.org/schemas/1series", "endIndex");
            writer.writeAttribute("uom", Strings.nullToEmpty(index.getEndIndexUom()));
            writer.writeCharacters(index.getEndIndex() != null ? index.getEndIndex().toString() : "");
            writer.writeEndElement();
        } else if (range instanceof LogDateTimeIndex) {
            writer.writeStartElement("http://www.talvitro.org/schemas/1series", "indexType");
            writer.writeCharacters("date time");
            writer.writeEndElement();
        }
        // stepIncrement is written when either its value or its unit is set: a null step with unit
        // s gives uom s and no text, and both null omit the element entirely.
        if (range != null && (range.getStepIncrement() != null || range.getStepIncrementUom() != null)) {
            writer.writeStartElement("http://www.talvitro.org/schemas/1series", "stepIncrement");
            writer.writeAttribute("uom", Strings.nullToEmpty(range.getStepIncrementUom()));
            if (range.getStepIncrement() != null)
                writer.writeCharacters(String.valueOf(range.getStepIncrement()));
            writer.writeEndElement();
        }
        // Date-time bounds follow the step increment in the output and are written even when null,
        // as empty text.
        if (range instanceof LogDateTimeIndex) {
            LogDateTimeIndex dateTimeIndex = (LogDateTimeIndex)range;
            writer.writeStartElement("http://www.talvitro.org/schemas/1series", "startDateTimeIndex");
            writer.writeCharacters(Strings.nullToEmpty(dateTimeIndex.getStartDateTimeIndex()));
            writer.writeEndElement();
            writer.writeStartElement("http://www.talvitro.org/schemas/1series", "endDateTimeIndex");
            writer.writeCharacters(Strings.nullToEmpty(dateTimeIndex.getEndDateTimeIndex()));
            writer.writeEndElement();
        }
        // Closes the log element.
        writer.writeEndElement();
    }
}
