/*
 * Groups a set of index descriptions and channels under a uuid. Both lists are kept as the
 * references passed in, with no copying or null checks.
 */
package net.elsaza.liverig.talvitro.objects;

import java.util.List;

public class ChannelSet extends BasicObject {

    private List<ChannelSetIndex> indexes;
    private List<Channel> channels;

    public ChannelSet(String uuid, List<ChannelSetIndex> indexes, List<Channel> channels) {
        super(uuid);
        this.indexes = indexes;
        this.channels = channels;
    }

    public List<ChannelSetIndex> getIndexes() {
        return indexes;
    }

    /**
     * Named channels() rather than getChannels(), so bean-style property lookups will not see it
     * as a property.
     */
    public List<Channel> channels() {
        return channels;
    }

}
