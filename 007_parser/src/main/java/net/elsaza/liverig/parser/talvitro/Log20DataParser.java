/*
 * Builds one event buffer per channel from already parsed metadata and data maps, all in the
 * constructor. Each buffer holds the index values first, then the channel's own value under its
 * escaped mnemonic, and getData hands the list to the caller. Both element callbacks return false
 * and ignore the reader.
 */
package net.elsaza.liverig.parser.talvitro;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.EventBuilder;
import net.elsaza.liverig.parser.Parser;
import net.elsaza.pipes.util.Escapes;

class Log20DataParser extends FragmentParser {
    private final List<EventBuffer> data;

    public Log20DataParser(Parser parser, Map<String, ChannelMetadata> channelMetadataMap, Map<String, ChannelData> channelDataMap) {
        super(parser);
        // Channels with data but no metadata are dropped; buffer order follows the iteration order
        // of channelDataMap.
        data = channelDataMap.entrySet().stream()
                .filter(channelDataEntry -> channelMetadataMap.containsKey(channelDataEntry.getKey()))
                .map(channelDataEntry -> {
                    try {
                        EventBuffer eventBuffer = new EventBuffer();
                        ChannelMetadata channelMetadata = channelMetadataMap.get(channelDataEntry.getKey());
                        // The metadata's index list sets the count, and the data's index list is
                        // read at the same positions.
                        int bound = channelMetadata.indexList.size();
                        for (int i = 0; i < bound; i++) {
                            try {
                                ChannelIndex channelIndex = channelMetadata.indexList.get(i);
                                String channelDataValue = channelDataEntry.getValue().indexList.get(i);
                                // Time indexes become a millisecond timestamp; any other index
                                // becomes an object with mnemonic, unit and value.
                                if ("Time".equals(channelIndex.indexType)) {
                                    if (channelDataValue != null) {
                                        // Trims one digit at a time down to 13 millisecond digits
                                        // and then pads with zeros; a 16-digit microsecond value
                                        // yields its first 13 digits, and a 10-digit
                                        // seconds value gets "000".
                                        while (channelDataValue.length() > 13) {
                                            channelDataValue = channelDataValue.substring(0, channelDataValue.length() - 1);
                                        }
                                        while (channelDataValue.length() < 13) {
                                            channelDataValue = channelDataValue + "0";
                                        }
                                    }
                                    // A null time value is still written, with null passed to
                                    // typedElement.
                                    typedElement(eventBuffer, "liverig__index__timestamp", "long", "ms", channelDataValue);
                                } else {
                                    eventBuffer.name("liverig__index");
                                    eventBuffer.beginObject();
                                    simpleElement(eventBuffer, "mnemonic", channelIndex.mnemonic);
                                    simpleElement(eventBuffer, "uom", channelIndex.unit);
                                    // Non-time index values are divided by 1E4, so a stored 12345
                                    // becomes 1.2345; a null stays null.
                                    typedElement(eventBuffer, "value", channelIndex.indexType, channelIndex.unit, channelDataValue != null ? String.valueOf(Double.valueOf(channelDataValue) / 1E4) : null);
                                    eventBuffer.endObject();
                                }
                            } catch (IOException e) {
                                // IOException is checked, so it is wrapped to pass out of the
                                // stream lambda.
                                throw new RuntimeException("Unexpected exception", e);
                            }
                        }
                        // The channel value follows its indexes in the same buffer, named by the
                        // mnemonic passed through Escapes.safeIdentifier.
                        eventBuffer.name(Escapes.safeIdentifier(channelMetadata.mnemonic));
                        eventBuffer.beginObject();
                        simpleElement(eventBuffer, "uom", channelMetadata.uom);
                        typedElement(eventBuffer, "value", channelMetadata.dataType, channelMetadata.uom, channelDataEntry.getValue().value);
                        eventBuffer.endObject();
                        return eventBuffer;
                    } catch (IOException e) {
                        throw new RuntimeException("Fail to parse data", e);
                    }
                }).collect(Collectors.toList());
    }

    @Override
    protected boolean startElement(XMLStreamReader reader, EventBuilder output, String text) throws XMLStreamException, IOException {
        return false;
    }

    @Override
    protected boolean endElement(XMLStreamReader reader, EventBuilder output, String text) throws XMLStreamException, IOException {
        return false;
    }

    public List<EventBuffer> getData() {
        return data;
    }
}
