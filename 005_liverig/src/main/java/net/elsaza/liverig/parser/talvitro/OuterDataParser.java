/*
 * Turns the text of a nested Data element into one EventBuffer per row, using channel definitions
 * supplied by the caller for column names, units, null values, types and axis sizes. When the Data
 * child finishes, extractChildParserData reads its text from the InnerDataParser, builds
 * per-column arrays from the channels and then splits the text into rows. getData returns the
 * accumulated buffers. Each row buffer holds an optional index entry followed by one named object
 * per non-empty, non-null cell. The column arrays and index settings are rebuilt for every Data
 * child and read by parseData, so parseMnemonics must run first.
 */
package net.elsaza.liverig.parser.talvitro;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.Parser;
import net.elsaza.liverig.plugin.guava.base.CharMatcher;
import net.elsaza.liverig.plugin.guava.base.Splitter;
import net.elsaza.liverig.util.Escapes;

/*
  This class analyzes the outer data that holds the definition of the columns: mnemonics, units, types
  */
class OuterDataParser extends GenericElementParser {

    /**
     * Their iteration order assigns column positions, and each channel's columnIndex is
     * overwritten in parseMnemonics.
     */
    private final Map<String, Channel> channels;
    /**
     * One buffer per parsed row, accumulated across every Data child and never cleared here.
     */
    private final List<EventBuffer> data = new ArrayList<EventBuffer>();
    /**
     * Fallback null marker for columns without their own null value; it stays null, so only
     * per-channel null values filter cells.
     */
    private final String nullValue;
    private String dataValue;
    private String indexMnemonic;
    /**
     * Zero-based position of the index column in a row, or Integer.MAX_VALUE when unknown, so the
     * bounds check in parseData skips the index entry.
     */
    private int indexColumn;
    /**
     * True only for the index types "date time" or "datetime", which selects a timestamp element
     * over a structured index object.
     */
    private boolean isTimestampIndex;
    private String indexUnit;
    private String indexNullValue;
    private String indexType;

    private String[] mnemonics;
    private String[] units;
    private String[] nullValues;
    private String[] types;
    /**
     * Per-column axis sizes copied from the axisDefinitions values; an entry stays null when a
     * channel has none.
     */
    private short[][] axes;



    public OuterDataParser(Parser parser, Map<String,Channel> channels) {
        super(parser);
        this.channels = channels; // mnemonics are already separated into the channel
        nullValue = null;
    }

    public List<EventBuffer> getData() {
        return data;
    }


    @Override
    protected FragmentParser childParser(String childName) {
        // Data is parsed by an InnerDataParser so its raw text can be read back in
        // extractChildParserData; other children use the inherited choice.
        if ("Data".equals(childName))
            return new InnerDataParser(parser);
        return super.childParser(childName);
    }

    @Override
    protected void extractChildParserData(String childName, FragmentParser parser) {
        if ("Data".equals(childName)) {  // the InnerDataParser will analyze the data
            // Order matters: parseMnemonics fills the arrays and index settings that parseData
            // reads.
            dataValue = ((InnerDataParser)parser).getValue();
            parseMnemonics();
            parseData();
        }
        super.extractChildParserData(childName, parser); // it will call the default way
    }

    private void parseMnemonics() {
        // With no channels the arrays are empty and no index column is set.
        if (channels == null || channels.isEmpty()) {
            mnemonics = new String[0];
            units = new String[0];
            nullValues = new String[0];
            types = new String[0];
            axes = new short[0][];
            indexColumn = Integer.MAX_VALUE;
            return;
        }

        /*
        * Example:
        *  mnemonicList: GDEP, RPMA, SPPA, ECD, RT, BITDIST, FLOW12, ROP5_RT, HKLA, WOBA, TorqueAvg
        *  unitList: m, rpm, kPa, sg, hour, m, L/min, m/h, kkgf, kkgf, kN.m
        *  */
        Channel indexCurve = channels.get(0);
        // A null indexCurve leaves unit and type null, which also makes isTimestampIndex false and
        // indexColumn MAX_VALUE.
        indexUnit = indexCurve != null ? indexCurve.unit : null;
        indexNullValue = null;
        indexType = indexCurve != null ? indexCurve.typeLogData : null;

        mnemonics = new String[channels.size()];
        units = new String[channels.size()];
        nullValues = new String[channels.size()];
        types = new String[channels.size()];
        axes = new short[channels.size()][];


        // Columns are numbered from 1 in the map's iteration order: the third channel visited gets
        // columnIndex "3" and array slot 2.
        int columnIndexCount = 1;
        for (Channel channel : channels.values()) {
            channel.columnIndex = String.valueOf(columnIndexCount);
            int i;
            try {
                i = Integer.parseInt(channel.columnIndex) - 1;
            } catch (NumberFormatException e) {
                continue;
            }
            // Keeps the slot within the arrays sized by channels.size().
            if (i < 0 || i >= channels.size()) {
                continue;
            }

            mnemonics[i] = channel.mnemonic;
            units[i] = channel.unit;
            nullValues[i] = channel.nullValue;
            types[i] = channel.typeLogData;

            Map<Short, Short> axisDefinitions = channel.axisDefinitions;
            if (axisDefinitions != null && !axisDefinitions.isEmpty()) {
                // Example: a channel whose axisDefinitions values are 4 and 3 gets axes[i] = {4,
                // 3}, in the map's value order.
                axes[i] = new short[axisDefinitions.size()];
                int j = 0;
                for (short axis : axisDefinitions.values())
                    axes[i][j++] = axis;
            }

            columnIndexCount++;
        }

        // Runs after the loop, so it reads the columnIndex just assigned to the index channel.
        indexColumn = indexColumn(indexCurve);
        isTimestampIndex = "date time".equals(indexType) || "datetime".equals(indexType);

    }

    private void parseData() {
        try {
            // one row per line: "]]," ends each row
            String[] lines = dataValue.replaceAll("]],", "]],\n").split("\n");
            // Splits on '[', ']' and '|', trims commas and spaces from each piece and drops empty
            // pieces, so a row like "[[1, 2],[3.5, 4]]," yields "1, 2" and "3.5, 4".
            Splitter splitter = Splitter.onPattern("([\\[|\\]])").trimResults().omitEmptyStrings().trimResults(CharMatcher.is(',').or(CharMatcher.is(' ')));

            for (String line : lines) {
                List<String> values = splitter.splitToList(line);
                // Only lines that split into exactly two pieces count as rows; the cell values
                // come from the second piece, split on commas.
                if (values.isEmpty() || values.size() != 2)
                    continue;

                EventBuffer eventBuffer = new EventBuffer();
                values.get(0).split(",");
                String[] rowValues = values.get(1).split(",");

                // The index entry is written only when indexColumn falls inside the row, so
                // MAX_VALUE always skips it; an empty cell or one equal to indexNullValue is
                // skipped too.
                if (indexColumn < rowValues.length) {
                    String timestamp = rowValues[indexColumn];
                    if (!timestamp.isEmpty() && !timestamp.equals(indexNullValue)) {
                        if (isTimestampIndex) {
                            timestampElement(eventBuffer, "liverig__index__timestamp", timestamp);
                        } else {
                            eventBuffer.name("liverig__index");
                            eventBuffer.beginObject();
                            simpleElement(eventBuffer, "mnemonic", indexMnemonic);
                            simpleElement(eventBuffer, "uom", indexUnit);
                            typedElement(eventBuffer, "value", indexType, indexUnit, timestamp);
                            eventBuffer.endObject();
                        }
                    }
                }

                // Every cell, including the index column, also becomes a named object; empty cells
                // and cells equal to the column's null value, or the class fallback, are skipped.
                for (int i = 0; i < rowValues.length; i++) {
                    String value = rowValues[i];
                    if (value.isEmpty())
                        continue;
                    String curveNullValue = i < nullValues.length ? nullValues[i] : null;
                    String attributeNullValue = curveNullValue!=null ? curveNullValue : nullValue;
                    if (value.equals(attributeNullValue))
                        continue;

                    // Cells beyond the channel arrays get null metadata and are named by their
                    // 1-based position: the fifth cell becomes "5" before safeIdentifier.
                    String mnemonic = i < mnemonics.length ? mnemonics[i] : null;
                    String unit = i < units.length ? units[i] : null;
                    String type = i < types.length ? types[i] : null;
                    short[] axis = i < axes.length ? axes[i] : null;
                    eventBuffer.name(Escapes.safeIdentifier(mnemonic != null ? mnemonic : String.valueOf(i + 1)));
                    eventBuffer.beginObject();
                    simpleElement(eventBuffer, "uom", unit);
                    typedElement(eventBuffer, "value", type, unit, value, axis, attributeNullValue);
                    eventBuffer.endObject();
                }

                data.add(eventBuffer);
            }

        } catch (IOException e) {
            // IOException from the element writers is rethrown unchecked, ending the parse of this
            // Data block.
            throw new RuntimeException("Fail to parse data", e);
        }
    }

    /**
     * Converts the 1-based columnIndex string to a 0-based position; a null channel or a
     * non-numeric index yields MAX_VALUE.
     */
    private int indexColumn(Channel channel) {
        try {
            return channel != null ? Integer.parseInt(channel.columnIndex) - 1 : Integer.MAX_VALUE;
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

}
