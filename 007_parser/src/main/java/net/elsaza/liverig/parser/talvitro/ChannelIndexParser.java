/*
 * Fills a ChannelIndex from the IndexType, Mnemonic, Uom and Direction children of an index
 * element, matching the names without regard to case.
 */
package net.elsaza.liverig.parser.talvitro;

import java.util.Locale;

import net.elsaza.liverig.parser.Parser;

class ChannelIndexParser extends GenericElementParser {
    private final ChannelIndex channelIndex = new ChannelIndex();

    public ChannelIndexParser(Parser parser) {
        super(parser);
    }

    public ChannelIndex getChannelIndex() {
        return channelIndex;
    }

    @Override
    protected void extractChildParserData(String childName, FragmentParser childParser) {
        String text = ((GenericElementParser) childParser).getValue();
        // Lowercasing the constant does not change the result because equalsIgnoreCase is used, so
        // indextype, IndexType and INDEXTYPE all match. Children with any other name only reach
        // the base handling.
        if ("IndexType".toLowerCase(Locale.ROOT).equalsIgnoreCase(childName)){
            channelIndex.indexType = text;
        } else if ("Mnemonic".toLowerCase(Locale.ROOT).equalsIgnoreCase(childName)){
            channelIndex.mnemonic = text;
        } else if ("Uom".toLowerCase(Locale.ROOT).equalsIgnoreCase(childName)){
            channelIndex.unit = text;
        } else if ("Direction".toLowerCase(Locale.ROOT).equalsIgnoreCase(childName)){
            channelIndex.direction = text;
        }
        super.extractChildParserData(childName, childParser);
    }
}
