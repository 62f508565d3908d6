/*
 * Handles a decoded channel-data body by counting the caller's latch down once and returning the
 * body unchanged; the factory picks it for three channel-streaming message types.
 */
package net.elsaza.liverig.talvitro.etp.processor;

import Energistics.Datatypes.MessageHeader;
import Energistics.Protocol.ChannelStreaming.ChannelData;

import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChannelDataMessageProcessor extends ETPMessageProcessor<MessageHeader, Energistics.Protocol.ChannelStreaming.ChannelData> {

    /**
     * Returns 20, double the base class default of 10.
     */
    public long getDefaultTimeout(){
        return 20L;
    }

    @Override
    public ChannelData parse(@NotNull CountDownLatch messageLatch, @NotNull MessageHeader header, @Nullable ChannelData body) {
        messageLatch.countDown();
        return body;
    }
}
