/*
 * Parses a channel set element. Channel children become entries keyed by mnemonic in insertion
 * order, the Index child becomes a ChannelIndex, and the Data child is given both to
 * OuterDataParser, whose buffered result getData returns. The channelIndex value is passed when
 * the Data parser is created, so an Index appearing after Data is not seen there. The channels map
 * itself is shared, so channels added later still reach that parser.
 */
package net.elsaza.liverig.parser.talvitro;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.Parser;

class ChannelSetParser extends GenericElementParser {
	private final Map<String, Channel> channels = new LinkedHashMap<>();
	/**
	 * Stays an empty list until a Data child ends.
	 */
	private List<EventBuffer> placeholderContents = Collections.emptyList();
	private ChannelIndex channelIndex;

	public ChannelSetParser(Parser parser) {
		super(parser);
	}

	public List<EventBuffer> getData() {
		return placeholderContents;
	}

	@Override
	protected boolean isRepeatedElement(String name) {
		if ("Channel".equals(name) && !parser.isVerbose())
			return true;
		return super.isRepeatedElement(name);
	}

	@Override
	protected boolean isDirectElement(String name) {
		if ("Data".equals(name) || "Index".equals(name))
			return true;
		return super.isDirectElement(name);
	}

	@Override
	protected boolean isHiddenElement(String name) {
		// Only Channel and Index use the base hiding rule; Data and every other child are hidden.
		if ("Channel".equals(name) || "Index".equals(name))
			return super.isHiddenElement(name);
		return true;
	}

	@Override
	protected FragmentParser childParser(String name) {
		if ("Channel".equals(name))
			return new ChannelParser(parser);
		else if ("Index".equals(name))
			return new ChannelIndexParser(parser);
		else if ("Data".equals(name))
			return new OuterDataParser(parser, channels, channelIndex);
		else
			return super.childParser(name);
	}

	@Override
	protected void extractChildParserData(String name, FragmentParser parser) {
		if ("Channel".equals(name)) {
			Channel channel = ((ChannelParser) parser).getChannel();
			// A second channel with the same mnemonic replaces the first but keeps the first one's
			// position in the LinkedHashMap.
			channels.put(channel.mnemonic, channel);}
		else if ("Index".equals(name))
			channelIndex = ((ChannelIndexParser) parser).getChannelIndex();
		else if ("Data".equals(name))
			placeholderContents = ((OuterDataParser) parser).getData();
		super.extractChildParserData(name, parser);
	}
}
