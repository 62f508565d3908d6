/*
 * Writes a 1.4.1 log update as XML with the log ids, a mnemonicList and unitList built from the
 * header's curves, and one comma-separated data element per row. All three lists share the order
 * of curves in the header, so the n-th field of each data row belongs to the n-th mnemonic.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.talvitro.objects.LogHeader;

/**
 * Builds a TALVITRO 1.4.1 update listing mnemonics and units, then data rows in the same column
 * order.
 */
class LogUpdate141 extends AbstractUpdate implements Constants141 {

    private final LogHeader header;
    private final List<Map<String, Object>> data;

    LogUpdate141(LogHeader header, List<Map<String, Object>> data) {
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
        AbstractQuery141.writeRootElement(writer, "logs");
        writer.writeStartElement("http://www.talvitro.org/schemas/1series", "log");
        writer.writeAttribute("uidWell", header.getUidWell());
        writer.writeAttribute("uidWellbore", header.getUidWellbore());
        writer.writeAttribute("uid", header.getUid());

        writer.writeStartElement("http://www.talvitro.org/schemas/1series", "logData");

        List<String> mnemonics = new ArrayList<>(header.getLogCurveInfos().size());
        Map<String, String> units = new HashMap<>(header.getLogCurveInfos().size());
        // Curves with a null or empty mnemonic are skipped and appear in no list; a repeated
        // mnemonic is listed twice but both entries get the last unit seen for it.
        for (Map<?, ?> curve : header.getLogCurveInfos()) {
            String mnemonic = Query.AbstractParser.getString(curve, "mnemonic");
            String unit = Query.AbstractParser.getString(curve, "unit");
            if (!Strings.isNullOrEmpty(mnemonic)) {
                mnemonics.add(mnemonic);
                units.put(mnemonic, unit);
            }
        }

        writer.writeStartElement("http://www.talvitro.org/schemas/1series", "mnemonicList");
        for (int i = 0; i < mnemonics.size(); i++) {
            if (i > 0)
                writer.writeCharacters(",");
            writer.writeCharacters(mnemonics.get(i));
        }
        writer.writeEndElement();

        writer.writeStartElement("http://www.talvitro.org/schemas/1series", "unitList");
        for (int i = 0; i < mnemonics.size(); i++) {
            if (i > 0)
                writer.writeCharacters(",");
            // A null unit is written as an empty field.
            writer.writeCharacters(Strings.nullToEmpty(units.get(mnemonics.get(i))));
        }
        writer.writeEndElement();

        for (Map<String, Object> row : data) {
            writer.writeStartElement("http://www.talvitro.org/schemas/1series", "data");
            // Each row gets exactly as many fields as mnemonics; e.g. curves DEPTH (m) and GR
            // (gAPI) with row {DEPTH=100} give mnemonicList DEPTH,GR, unitList m,gAPI and data
            // "100,", since a missing or null value becomes an empty field.
            for (int i = 0; i < mnemonics.size(); i++) {
                if (i > 0)
                    writer.writeCharacters(",");
                Object value = row.get(mnemonics.get(i));
                writer.writeCharacters(value != null ? value.toString() : "");
            }
            writer.writeEndElement();
        }
    }
}
