/*
 * Builds one ChannelMetadata from a channels element. The channelId, channelName, uom and dataType
 * texts are copied into fields, and each indexes child is parsed by ChannelIndexParser, which
 * yields a ChannelIndex to append.
 */
package net.elsaza.liverig.parser.talvitro;

import java.util.Locale;

import net.elsaza.liverig.parser.Parser;

class ChannelMetadataItemParser extends GenericElementParser {

    private final ChannelMetadata channelMetadata = new ChannelMetadata();

    public ChannelMetadataItemParser(Parser parser) {
        super(parser);
    }


    public ChannelMetadata getChannelMetadata() {
        return channelMetadata;
    }

    @Override
    protected FragmentParser childParser(String childName) {
        if ("indexes".equals(childName)) {
            return new ChannelIndexParser(parser);
        } else {
            return new GenericElementParser(parser);
        }
    }

    @Override
    protected void extractChildParserData(String childName, FragmentParser childParser) {
        String text = ((GenericElementParser) childParser).getValue();
        if ("channelId".equals(childName)) {
            channelMetadata.channelId = text;
        } else if ("channelName".equals(childName)) {
            channelMetadata.mnemonic = text;
        } else if ("uom".equals(childName)) {
            channelMetadata.uom = text;
        } else if ("dataType".equals(childName)) {
            // Locale.ROOT keeps the result independent of the default locale, so Double becomes
            // double everywhere.
            channelMetadata.dataType = text.toLowerCase(Locale.ROOT);
        } else if ("indexes".equals(childName)) {
            // Each indexes element adds a new entry, so the list follows the document order of the
            // indexes.
            ChannelIndex channelIndex = ((ChannelIndexParser) childParser).getChannelIndex();
            channelMetadata.indexList.add(channelIndex);
        }
        super.extractChildParserData(childName, childParser);
    }
}
