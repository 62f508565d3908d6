/*
 * Gathers the repeated data children of a channel-data element into a map keyed by channel id.
 * Each child is parsed by ChannelDataItemParser, and its ChannelData is stored when that child
 * ends.
 */
package net.elsaza.liverig.parser.talvitro;

import java.util.HashMap;
import java.util.Map;

import net.elsaza.liverig.parser.Parser;

class ChannelDataParser extends GenericElementParser {
    final Map<String, ChannelData> channelDataMap = new HashMap<>();
    public ChannelDataParser(Parser parser) {
        super(parser);
    }

    @Override
    protected boolean isRepeatedElement(String name) {
        if ("data".equals(name))
            return true;
        return super.isRepeatedElement(name);
    }

    @Override
    protected FragmentParser childParser(String name) {
        if ("data".equals(name))
            return new ChannelDataItemParser(parser);
        else
            return new GenericElementParser(parser);
    }

    @Override
    protected void extractChildParserData(String name, FragmentParser parser) {
        if ("data".equals(name)) {
            ChannelData channelData = ((ChannelDataItemParser) parser).getChannelData();
            // A later item with the same channel id replaces the earlier one, and an item without
            // a channelId lands under the null key, which HashMap accepts.
            channelDataMap.put(channelData.channelId, channelData);
        }
        super.extractChildParserData(name, parser);
    }

    public Map<String,ChannelData> getChannelDataMap() {
        return channelDataMap;
    }
}
