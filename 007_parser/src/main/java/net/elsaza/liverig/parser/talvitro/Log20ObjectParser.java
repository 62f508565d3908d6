/*
 * Parses a log object whose data comes either as channelMetadata and channelData children or as
 * ChannelSet children, and exposes the resulting rows through placeholderContents instead of the
 * normal output. Metadata is always hidden. channelData and ChannelSet are hidden unless the
 * parser is verbose, while their parsed data is still collected.
 */
package net.elsaza.liverig.parser.talvitro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.Parser;

class Log20ObjectParser extends ObjectParser {
    /**
     * Empty until channelData or a ChannelSet is parsed, and the placeholder is then filled with nothing.
     */
    private List<EventBuffer> placeholderContents = Collections.emptyList();
    /**
     * Set when channelMetadata ends; the channelData branch reads it, so channelMetadata must come
     * first in the input.
     */
    private Map<String, ChannelMetadata> channelMetadataMap;
    private Map<String, ChannelData> channelDataMap;

    Log20ObjectParser(Parser parser, String object, String version, List<String> otherNames, List<EventBuffer> others) {
        super(parser, object, version, otherNames, others);
    }

    @Override
    public boolean hasPlaceholder() {
        return true;
    }

    @Override
    public List<EventBuffer> placeholderContents() {
        return placeholderContents;
    }

    @Override
    protected boolean isRepeatedElement(String childName) {
        if ("ChannelSet".equals(childName))
            return true;
        return super.isRepeatedElement(childName);
    }

    @Override
    protected boolean isHiddenElement(String childName) {
        if ("ChannelSet".equals(childName) && !parser.isVerbose())
            return true;
        if ("channelMetadata".equals(childName))
            return true;
        if ("channelData".equals(childName) && !parser.isVerbose())
            return true;
        return super.isHiddenElement(childName);
    }

    @Override
    protected FragmentParser childParser(String childName) {
        if ("ChannelSet".equals(childName))
            return new ChannelSetParser(parser);
        if ("channelMetadata".equals(childName))
            return new ChannelMetadataParser(parser);
        if ("channelData".equals(childName))
            return new ChannelDataParser(parser);
        return new GenericElementParser(parser);
    }

    @Override
    protected void extractChildParserData(String childName, FragmentParser fragmentParser) {
        if ("channelMetadata".equals(childName)) {
            channelMetadataMap = ((ChannelMetadataParser)fragmentParser).getChannelMetadataMap();
        } else if ("channelData".equals(childName)) {
            channelDataMap = ((ChannelDataParser)fragmentParser).getChannelDataMap();
            // channelData replaces the collected rows with one buffer per channel, dropping any
            // rows gathered from earlier ChannelSet children.
            Log20DataParser log20DataParser = new Log20DataParser(parser, channelMetadataMap, channelDataMap);
            placeholderContents = log20DataParser.getData();
        } else if ("ChannelSet".equals(childName)) {
            // Copied first because the starting list from Collections.emptyList cannot be added
            // to; each ChannelSet appends after the rows already gathered.
            placeholderContents = new ArrayList<>(placeholderContents);
            placeholderContents.addAll(((ChannelSetParser) fragmentParser).getData());
        }
        super.extractChildParserData(childName, fragmentParser);
    }
}
