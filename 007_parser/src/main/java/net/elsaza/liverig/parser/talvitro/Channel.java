/*
 * Mutable holder for one channel's column index, mnemonic, unit, null value and lowercased data
 * type, all filled by ChannelParser.
 */
package net.elsaza.liverig.parser.talvitro;

import java.util.Collections;
import java.util.Map;

class Channel {
	public String columnIndex;
	
	public String mnemonic;
	public String unit;
	public String nullValue;
	public String typeLogData;
	
	// axis
	public Map<Short, Short> axisDefinitions = Collections.emptyMap();
}
