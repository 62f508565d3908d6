/*
 * Turns logData rows of comma-separated cells into one event buffer per row, using the log's curve
 * descriptions to name, type and null-check each column. The constructor places curves by their
 * 1-based columnIndex; a mnemonicList or unitList child, when present, overrides that placement
 * for rows parsed after it. Each data row emits the index first, as a timestamp or an index
 * object, then one object per non-empty, non-null cell. getData returns the rows in input order.
 */
package net.elsaza.liverig.parser.talvitro;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.EventBuilder;
import net.elsaza.liverig.parser.Parser;
import net.elsaza.pipes.util.Escapes;

class LogDataParser extends FragmentParser {
    private final String indexMnemonic;
    private final String nullValue;
    private final Map<String, LogCurveInfo> logCurveInfos;

    private int indexColumn;
    private final boolean isTimestampIndex;
    private final String indexUnit;
    private final String indexNullValue;
    private final String indexType;
    private String[] mnemonics;
    private String[] units;
    private String[] nullValues;
    private String[] types;
    private short[][] axes;

    private final List<EventBuffer> data = new ArrayList<>();

    LogDataParser(Parser parser, String indexMnemonic, String nullValue, Map<String, LogCurveInfo> logCurveInfos) {
        super(parser);

        this.indexMnemonic = indexMnemonic;
        this.nullValue = nullValue;
        this.logCurveInfos = logCurveInfos;

        // The index curve is looked up by mnemonic; if it is missing, unit and type stay null and
        // the log-level null value applies.
        LogCurveInfo indexCurve = logCurveInfos.get(indexMnemonic);
        this.indexUnit = indexCurve != null ? indexCurve.unit : null;
        this.indexNullValue = indexCurve != null && indexCurve.nullValue != null ? indexCurve.nullValue : nullValue;
        this.indexType = indexCurve != null ? indexCurve.typeLogData : null;

        // Arrays are sized by curve count, so a columnIndex above that count is dropped below.
        this.mnemonics = new String[logCurveInfos.size()];
        this.units = new String[logCurveInfos.size()];
        this.nullValues = new String[logCurveInfos.size()];
        this.types = new String[logCurveInfos.size()];
        this.axes = new short[logCurveInfos.size()][];

        for (LogCurveInfo logCurveInfo : logCurveInfos.values()) {
            String columnIndex = logCurveInfo.columnIndex;
            if (columnIndex == null)
                continue;

            int i;
            try {
                // columnIndex is 1-based, so a curve with columnIndex 3 lands in slot 2; null or
                // non-numeric values are skipped.
                i = Integer.parseInt(logCurveInfo.columnIndex) - 1;
            } catch (NumberFormatException e) {
                continue;
            }

            if (i < 0 || i >= logCurveInfos.size())
                continue;

            this.mnemonics[i] = logCurveInfo.mnemonic;
            this.units[i] = logCurveInfo.unit;
            this.nullValues[i] = logCurveInfo.nullValue;
            this.types[i] = logCurveInfo.typeLogData;

            Map<Short, Short> axisDefinitions = logCurveInfo.axisDefinitions;
            // Axis sizes are copied in the map's iteration order, which is ascending by order for
            // the TreeMap built by LogCurveInfoParser; a null or empty map leaves the slot null.
            if (axisDefinitions != null && !axisDefinitions.isEmpty()) {
                this.axes[i] = new short[axisDefinitions.size()];
                int j = 0;
                for (short value : axisDefinitions.values()) {
                    this.axes[i][j++] = value;
                }
            }
        }

        this.indexColumn = indexColumn(indexCurve);

        // Compared against typeLogData values that LogCurveInfoParser lowercased.
        this.isTimestampIndex = "date time".equals(indexType) || "datetime".equals(indexType);
    }

    /**
     * Integer.MAX_VALUE means no index column, so the bounds check in endElement never finds an
     * index cell.
     */
    private int indexColumn(LogCurveInfo indexCurve) {
        try {
            return indexCurve != null ? Integer.parseInt(indexCurve.columnIndex) - 1 : Integer.MAX_VALUE;
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    public List<EventBuffer> getData() {
        return data;
    }

    /**
     * Start tags need no action; rows are read from each element's text when it ends.
     */
    @Override
    protected boolean startElement(XMLStreamReader reader, EventBuilder output, String text) {
        return true;
    }

    @Override
    protected boolean endElement(XMLStreamReader reader, EventBuilder output, String text) throws IOException {
        String childName = reader.getLocalName();
        if ("data".equals(childName)) {
            EventBuffer eventBuffer = new EventBuffer();

            // String.split drops trailing empty cells, so a row ending in commas has fewer cells
            // than columns.
            String[] cells = text.split(",");
            if (indexColumn < cells.length) {
                String indexCell = cells[indexColumn];
                // An empty index cell, or one equal to the index null value, yields no index
                // field.
                if (!indexCell.isEmpty() && !indexCell.equals(indexNullValue)) {
                    if (isTimestampIndex)
                        timestampElement(eventBuffer, "liverig__index__timestamp", indexCell);
                    else {
                        eventBuffer.name("liverig__index");
                        eventBuffer.beginObject();
                        simpleElement(eventBuffer, "mnemonic", indexMnemonic);
                        simpleElement(eventBuffer, "uom", indexUnit);
                        typedElement(eventBuffer, "value", indexType, indexUnit, indexCell);
                        eventBuffer.endObject();
                    }
                }
            }

            // The index column is written again here as an ordinary cell.
            for (int i = 0; i < cells.length; ++i) {
                String cell = cells[i];
                if (cell.isEmpty())
                    continue;

                // A column's own null value wins over the log-level one. With no per-curve null
                // values and a log null of -999.25, the row 2.5,,-999.25,7 emits only columns 1
                // and 4.
                String curveNullValue = i < nullValues.length ? nullValues[i] : null;
                String cellNullValue = curveNullValue != null ? curveNullValue : nullValue;
                if (!cell.equals(cellNullValue)) {
                    String mnemonic = i < mnemonics.length ? mnemonics[i] : null;
                    String unit = i < units.length ? units[i] : null;
                    String type = i < types.length ? types[i] : null;
                    short[] axis = i < axes.length ? axes[i] : null;

                    // Columns without a known mnemonic are named by their 1-based number.
                    eventBuffer.name(Escapes.safeIdentifier(mnemonic != null ? mnemonic : String.valueOf(i + 1)));
                    eventBuffer.beginObject();
                    simpleElement(eventBuffer, "uom", unit);
                    typedElement(eventBuffer, "value", type, unit, cell, axis, cellNullValue);
                    eventBuffer.endObject();
                }
            }

            data.add(eventBuffer);
            return true;
        } else if ("mnemonicList".equals(childName)) {
            // Positions in mnemonicList take over from the constructor's columnIndex placement:
            // units, null values and types are reloaded by mnemonic, and indexColumn follows the
            // index mnemonic, keeping its earlier value if that mnemonic is absent. axes stay as
            // the constructor built them.
            this.mnemonics = text.split(",");
            this.units = new String[this.mnemonics.length];
            this.nullValues = new String[this.mnemonics.length];
            this.types = new String[this.mnemonics.length];

            for (int i = 0; i < this.mnemonics.length; ++i) {
                String mnemonic = this.mnemonics[i];
                if (mnemonic.equals(indexMnemonic))
                    this.indexColumn = i;

                LogCurveInfo logCurveInfo = logCurveInfos.get(mnemonic);
                if (logCurveInfo != null) {
                    this.units[i] = logCurveInfo.unit;
                    this.nullValues[i] = logCurveInfo.nullValue;
                    this.types[i] = logCurveInfo.typeLogData;
                }
            }
            return true;
        } else if ("unitList".equals(childName)) {
            this.units = text.split(",");
            return true;
        } else return !"logData".equals(childName);
    }
}
