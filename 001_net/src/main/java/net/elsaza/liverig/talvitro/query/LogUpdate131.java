/*
 * Writes a 1.3.1 log update as XML: the log ids, the index type, an indexCurve element when a
 * curve matches it, one logCurveInfo element per curve, and one comma-separated data element per
 * row. Data fields are placed by each curve's columnIndex rather than by list order, so every row
 * follows the column numbering declared in the curve infos.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.talvitro.objects.LogHeader;

/**
 * Builds a TALVITRO 1.3.1 update with header curves and comma-separated data rows placed by
 * columnIndex.
 */
class LogUpdate131 extends AbstractUpdate implements Constants131 {

    private final LogHeader header;
    private final List<Map<String, Object>> data;

    LogUpdate131(LogHeader header, List<Map<String, Object>> data) {
        this.header = header;
        this.data = data;
    }

    @Override
    public String type() {
        return "log";
    }

    @Override
    public String options() {
        return "";
    }

    @Override
    public void xml(XMLStreamWriter writer) throws XMLStreamException {
        AbstractQuery131.writeRootElement(writer, "logs");
        writer.writeStartElement("http://www.talvitro.org/schemas/131", "log");
        writer.writeAttribute("uidWell", header.getUidWell());
        writer.writeAttribute("uidWellbore", header.getUidWellbore());
        writer.writeAttribute("uid", header.getUid());

        writer.writeStartElement("http://www.talvitro.org/schemas/131", "indexType");
        writer.writeCharacters(header.getIndexType());
        writer.writeEndElement();

        //<indexCurve columnIndex="1">Depth</indexCurve>
        String indexCurveColumnIndex = null;
        // The index curve's column comes from the first curve whose mnemonic equals getIndexCurve
        // ignoring case; with no match the indexCurve element is left out.
        for (Map<?, ?> logCurveInfo : header.getLogCurveInfos()) {
            if (header.getIndexCurve().equalsIgnoreCase(Query.AbstractParser.getString(logCurveInfo, "mnemonic"))) {
                indexCurveColumnIndex = Query.AbstractParser.getString(logCurveInfo, "columnIndex");
                break;
            }
        }

        if (indexCurveColumnIndex != null) {
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "indexCurve");
            writer.writeAttribute("columnIndex", indexCurveColumnIndex);
            writer.writeCharacters(header.getIndexCurve());
            writer.writeEndElement();
        }

        //<logCurveInfo uid="mea">
        //	<mnemonic>MEA</mnemonic>
        //	<unit>ft</unit>
        //	<columnIndex>1</columnIndex>
        //	<typeLogData>string</typeLogData>
        //</logCurveInfo>
        SortedMap<Integer, String> mnemonics = new TreeMap<>();
        for (Map<?, ?> logCurveInfo : header.getLogCurveInfos()) {
            // Missing fields become empty strings, so each logCurveInfo always has all four child
            // elements.
            String uid = Strings.nullToEmpty(Query.AbstractParser.getString(logCurveInfo, "uid"));
            String mnemonic = Strings.nullToEmpty(Query.AbstractParser.getString(logCurveInfo, "mnemonic"));
            String unit = Strings.nullToEmpty(Query.AbstractParser.getString(logCurveInfo, "unit"));
            String columnIndex = Strings.nullToEmpty(Query.AbstractParser.getString(logCurveInfo, "columnIndex"));
            String typeLogData = Strings.nullToEmpty(Query.AbstractParser.getString(logCurveInfo, "typeLogData"));

            // Every curve needs a columnIndex that Integer.valueOf accepts, since a missing one
            // becomes an empty string and throws NumberFormatException; two curves with the same
            // column keep the later mnemonic.
            mnemonics.put(Integer.valueOf(columnIndex), mnemonic);

            writer.writeStartElement("http://www.talvitro.org/schemas/131", "logCurveInfo");
            writer.writeAttribute("uid", uid);

            writer.writeStartElement("http://www.talvitro.org/schemas/131", "mnemonic");
            writer.writeCharacters(mnemonic);
            writer.writeEndElement();

            writer.writeStartElement("http://www.talvitro.org/schemas/131", "unit");
            writer.writeCharacters(unit);
            writer.writeEndElement();

            writer.writeStartElement("http://www.talvitro.org/schemas/131", "columnIndex");
            writer.writeCharacters(columnIndex);
            writer.writeEndElement();

            writer.writeStartElement("http://www.talvitro.org/schemas/131", "typeLogData");
            writer.writeCharacters(typeLogData);
            writer.writeEndElement();

            writer.writeEndElement();
        }

        // The highest column number sets the row width, and at least one curve must exist or
        // lastKey throws NoSuchElementException.
        int last = mnemonics.lastKey();
        writer.writeStartElement("http://www.talvitro.org/schemas/131", "logData");

        for (Map<String, Object> row : data) {
            writer.writeStartElement("http://www.talvitro.org/schemas/131", "data");
            // Columns run from 1 to the highest number; e.g. curves DEPTH at column 1 and GR at
            // column 3 with row {DEPTH=100, GR=55} give "100,,55", since column 2 has no mnemonic
            // and a row map without a null key returns null for it. A null value also becomes an
            // empty field.
            for (int i = 1; i <= last; i++) {
                if (i > 1)
                    writer.writeCharacters(",");
                Object value = row.get(mnemonics.get(i));
                writer.writeCharacters(value != null ? value.toString() : "");
            }
            writer.writeEndElement();
        }

        writer.writeEndElement();
    }
}
