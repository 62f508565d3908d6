/*
 * Holds one data item: its channel id, its index texts in document order, and its value.
 */
package net.elsaza.liverig.parser.talvitro;

import java.util.ArrayList;
import java.util.List;

class ChannelData {

    public String channelId;
    public final List<String> indexList = new ArrayList<>();
    public String value;

}
