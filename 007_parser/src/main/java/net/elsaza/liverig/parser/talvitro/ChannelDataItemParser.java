/*
 * Builds one ChannelData from a data element. The channelId and value children each fill a single
 * field, while every indexes child appends its text, so repeated indexes keep their document
 * order.
 */
package net.elsaza.liverig.parser.talvitro;

import net.elsaza.liverig.parser.Parser;

class ChannelDataItemParser extends GenericElementParser {

    private final ChannelData channelData = new ChannelData();

    public ChannelDataItemParser(Parser parser) {
        super(parser);
    }

    @Override
    protected FragmentParser childParser(String childName) {
        if ("value".equals(childName)) {
            return new ItemValueParser(parser);
        } else {
            return new GenericElementParser(parser);
        }
    }

    @Override
    protected void extractChildParserData(String childName, FragmentParser childParser) {
        // Read for every child before the name check, although the value child is stored from a
        // different source below.
        String text = ((GenericElementParser) childParser).getValue();
        if ("channelId".equals(childName)) {
            channelData.channelId = text;
        } else if ("indexes".equals(childName)) {
            channelData.indexList.add(text);
        } else if ("value".equals(childName)) {
            // The value comes from ItemValueParser's getItemValue, not from the plain text read
            // above.
            channelData.value = ((ItemValueParser) childParser).getItemValue();
        }
        super.extractChildParserData(childName, childParser);
    }

    public ChannelData getChannelData() {
        return channelData;
    }
}
