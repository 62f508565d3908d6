/*
 * Log header that describes its curves as a list of ChannelSet objects, stored by reference,
 * instead of curve maps.
 */
package net.elsaza.liverig.talvitro.objects;

import java.util.List;

public class LogHeader20 extends AbstractLogHeader {

    private List<ChannelSet> channelSets;

    public List<ChannelSet> getChannelSets() {
        return channelSets;
    }

    public void setChannelSets(List<ChannelSet> channelSets) {
        this.channelSets = channelSets;
    }

}
