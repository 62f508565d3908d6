/*
 * Turns the text of a Data child into one event buffer per row, naming each value after the
 * channel at its column. When a Data child finishes, parseMnemonics lays the channels out, in map
 * iteration order, as parallel arrays of mnemonic, unit, null value, type and axis sizes.
 * parseData then splits the text into rows and writes each row's index and values. Rows accumulate
 * in data across every Data child and are read through getData. channels must not be null, while
 * channelIndex may be.
 */
package net.elsaza.liverig.parser.talvitro;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.Parser;
import net.elsaza.pipes.util.Escapes;

class OuterDataParser extends GenericElementParser {
    private final Map<String, Channel> channels;
    private final ChannelIndex channelIndex;
    /**
     * Filled by parseMnemonics and read by parseData for the current Data child.
     */
    private String dataValue, indexMnemonic, indexUnit, indexNullValue, indexType;
    /**
     * Parallel arrays indexed by zero-based column, one slot per channel.
     */
    private String[] mnemonics, units, nullValues, types;
    private short[][] axes;
    private boolean isTimestampIndex;
    private final List<EventBuffer> data = new ArrayList<EventBuffer>();
    /**
     * Fallback null marker for cells whose channel has none; this constructor sets it to null, so
     * for those columns only empty cells are skipped.
     */
    private final String nullValue;

    public OuterDataParser(Parser parser, Map<String, Channel> channels, ChannelIndex channelIndex) {
        super(parser);
        this.channels = channels;
        this.channelIndex = channelIndex;
        nullValue = null;
    }

    public List<EventBuffer> getData() {
        return data;
    }

    @Override
    protected FragmentParser childParser(String childName) {
        if ("Data".equals(childName))
            return new InnerDataParser(parser);
        return super.childParser(childName);
    }

    @Override
    protected void extractChildParserData(String childName, FragmentParser parser) {
        if ("Data".equals(childName)) {
            dataValue = ((InnerDataParser)parser).getValue();
            // The column layout is rebuilt before each Data block, so it follows the channels map
            // as it stands at that moment.
            parseMnemonics();
            parseData();
        }
        super.extractChildParserData(childName, parser);
    }

    private void parseMnemonics() {
        // The set's Index element describes the first bracket of each row; without channels every
        // cell is named by its position.
        indexMnemonic = channelIndex != null ? channelIndex.mnemonic : null;
        indexUnit = channelIndex != null ? channelIndex.unit : null;
        indexNullValue = null;
        indexType = channelIndex != null ? channelIndex.indexType : null;

        mnemonics = new String[channels.size()];
        units = new String[channels.size()];
        nullValues = new String[channels.size()];
        types = new String[channels.size()];
        axes = new short[channels.size()][];

        // One-based column counter; the first channel in iteration order becomes column 1, which
        // is array slot 0.
        int columnIndexCount = 1;
        for (Channel channel : channels.values()) {
            // The channel's columnIndex is overwritten with its position and read back below, so i
            // is the counter minus one.
            channel.columnIndex = String.valueOf(columnIndexCount);

            int i;
            try {
                i = Integer.parseInt(channel.columnIndex) - 1;
            } catch (NumberFormatException e) {
                continue;
            }
            if (i >= 0 && i < channels.size()) {
                mnemonics[i] = channel.mnemonic;
                units[i] = channel.unit;
                nullValues[i] = channel.nullValue;
                types[i] = channel.typeLogData;
                final Map<Short, Short> axisDefinitions = channel.axisDefinitions;
                // Axis sizes are copied in the map's value order; a channel without axis
                // definitions leaves its slot null.
                if (axisDefinitions != null && !axisDefinitions.isEmpty()) {
                    axes[i] = new short[axisDefinitions.size()];
                    int j = 0;
                    for (short value: axisDefinitions.values()) {
                        axes[i][j++] = value;
                    }
                }
            }
            columnIndexCount++;
        }
        // Decides once, for all rows, between a timestamp index and a numeric index.
        isTimestampIndex = "date time".equals(indexType) || "datetime".equals(indexType);
    }

    private void parseData()  {
        try {
            String[] lines = dataValue.replaceAll("]],", "]],\n").split("\n"); // One row per line
            final Splitter splitter = Splitter.onPattern("([\\[|\\]])").trimResults().omitEmptyStrings().trimResults(CharMatcher.is('\u002c').or(CharMatcher.is(' '))/*Comma and Space*/);
            for(String line : lines) {
                // Example: "[[1.0],[2,3]]," splits on brackets into pieces that, after trimming
                // commas and spaces and dropping empties, are "1.0" and "2,3". Nested brackets
                // such as "[[1],[2,[3,4]]]" yield three pieces, so that row is skipped.
                final List<String>  cellsData = splitter.splitToList(line);
                if ( cellsData.isEmpty() || cellsData.size() != 2) { // A row holds an index part and a data part
                    continue;
                }

                EventBuffer eventBuffer = new EventBuffer();
                // In the example, index[0] is "1.0" and row is ["2", "3"].
                final String[] index = cellsData.get(0).split(",");
                final String[] row = cellsData.get(1).split(",");

                // The first value of the index part is the row's index; without an Index element
                // no index is written.
                if (channelIndex != null) {
                    String indexCell = index[0];
                    if (!indexCell.isEmpty() && !indexCell.equals(indexNullValue)) {
                        // A timestamp index writes only the text under liverig__index__timestamp;
                        // a numeric index writes an object with mnemonic, unit and the value typed
                        // as double.
                        if (isTimestampIndex)
                            timestampElement(eventBuffer, "liverig__index__timestamp", indexCell);
                        else {
                            eventBuffer.name("liverig__index");
                            eventBuffer.beginObject();
                            simpleElement(eventBuffer, "mnemonic", indexMnemonic);
                            simpleElement(eventBuffer, "uom", indexUnit);
                            typedElement(eventBuffer, "value", "double", indexUnit, indexCell);
                            eventBuffer.endObject();
                        }
                    }
                }

                // Cell i maps to array slot i; cells beyond the channel count are still written,
                // under their one-based position and with no unit or type.
                for (int i = 0 ; i < row.length ; i++) {
                    String cell = row[i];
                    if (cell.isEmpty())
                        continue;

                    // A channel's own null value takes precedence over the parser-wide one.
                    String nullValue = i < nullValues.length ? nullValues[i] : null;
                    if (nullValue == null)
                        nullValue = this.nullValue;
                    if (cell.equals(nullValue))
                        continue;

                    String mnemonic = i < mnemonics.length ? mnemonics[i] : null;
                    String unit = i < units.length ? units[i] : null;
                    String type = i < types.length ? types[i] : null;
                    short[] axis = i < axes.length ? axes[i] : null;

                    // In the example, if no channel fills slot 1, the value 3 is written under the
                    // name "2".
                    eventBuffer.name(Escapes.safeIdentifier(mnemonic != null ? mnemonic : String.valueOf(i + 1)));
                    eventBuffer.beginObject();
                    simpleElement(eventBuffer, "uom", unit);
                    typedElement(eventBuffer, "value", type, unit, cell, axis, nullValue);
                    eventBuffer.endObject();
                }
                // A row is added even when each of its cells was empty or null, leaving a buffer
                // with only the index or with nothing.
                data.add(eventBuffer);
            }
        } catch (IOException e){
            // An IOException from writing into the buffer is rethrown unchecked, because
            // extractChildParserData declares no checked exceptions.
            throw new RuntimeException("Fail to parse data", e);
        }
    }
}
