/*
 * Describes one channel: its id, its name kept as mnemonic, its unit, its lowercased data type and
 * its indexes in document order.
 */
package net.elsaza.liverig.parser.talvitro;

import java.util.ArrayList;
import java.util.List;

class ChannelMetadata {
    public String channelId;
    public String mnemonic;
    public String uom;
    public String dataType;
    public final List<ChannelIndex> indexList = new ArrayList<>();
}
