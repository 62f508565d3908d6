/*
 * Collects every channels child into a map from channel id to ChannelMetadata. Channels children
 * are treated as repeated and each is parsed by ChannelMetadataItemParser. The map is filled as
 * each child ends and is read through the getter afterwards.
 */
package net.elsaza.liverig.parser.talvitro;

import java.util.HashMap;
import java.util.Map;

import net.elsaza.liverig.parser.Parser;

class ChannelMetadataParser extends GenericElementParser {
    private final Map<String,ChannelMetadata> channelMetadataMap = new HashMap<>();

    public ChannelMetadataParser(Parser parser) {
        super(parser);
    }

    @Override
    protected boolean isRepeatedElement(String name) {
        if ("channels".equals(name))
            return true;
        return super.isRepeatedElement(name);
    }

    @Override
    protected FragmentParser childParser(String name) {
        if ("channels".equals(name))
            return new ChannelMetadataItemParser(parser);
        else
            return new GenericElementParser(parser);
    }

    @Override
    protected void extractChildParserData(String name, FragmentParser parser) {
        if ("channels".equals(name)) {
            ChannelMetadata channelMetadata = ((ChannelMetadataItemParser) parser).getChannelMetadata();
            // Duplicate channel ids overwrite, so the last channels element with a given id wins.
            channelMetadataMap.put(channelMetadata.channelId, channelMetadata);
        }
        super.extractChildParserData(name, parser);
    }

    public Map<String, ChannelMetadata> getChannelMetadataMap() {
        return channelMetadataMap;
    }

}
