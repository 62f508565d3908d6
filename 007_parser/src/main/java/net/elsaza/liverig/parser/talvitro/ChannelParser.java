/*
 * Fills one Channel from the children of a Channel element, capturing columnIndex, Mnemonic, Uom,
 * nullValue and a lowercased DataType. Every child whose name is outside a fixed list is hidden.
 */
package net.elsaza.liverig.parser.talvitro;

import java.util.Locale;

import net.elsaza.liverig.parser.Parser;

class ChannelParser extends GenericElementParser {
	private final Channel channel = new Channel();

	public ChannelParser(Parser parser) {
		super(parser);
	}

	public Channel getChannel() {
		return channel;
	}

	@Override
	protected void extractChildParserData(String name, FragmentParser parser) {
		String value = ((GenericElementParser) parser).getValue();
		if ("columnIndex".equals(name))
			channel.columnIndex = value;
		else if ("Mnemonic".equals(name))
			channel.mnemonic = value;
		else if ("Uom".equals(name))
			channel.unit = value;
		else if ("nullValue".equals(name))
			channel.nullValue = value;
		else if ("DataType".equals(name))
			channel.typeLogData = value.toLowerCase(Locale.ROOT);
		super.extractChildParserData(name, parser);
	}
	
	@Override
	protected boolean isHiddenElement(String name) {
		// Only the listed names fall back to the base hiding rule. Anything else is always hidden,
		// including columnIndex and nullValue, which are still captured above.
		if ("StartIndex".equals(name) ||
			"EndIndex".equals(name) ||
			"Index".equals(name) ||
			"ChannelState".equals(name) ||
			"TimeDepth".equals(name) ||
			"Mnemonic".equals(name) ||
			"DataType".equals(name) ||
			"Uom".equals(name) ||
			"GrowingStatus".equals(name))
		{
			return super.isHiddenElement(name);
		}
		return true;
	}
}
