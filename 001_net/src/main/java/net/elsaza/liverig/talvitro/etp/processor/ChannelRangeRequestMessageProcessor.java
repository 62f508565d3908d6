/*
 * Decodes the body as channel data, counts the caller's latch down once and returns that body
 * unchanged.
 */
package net.elsaza.liverig.talvitro.etp.processor;

import Energistics.Datatypes.MessageHeader;
import Energistics.Protocol.ChannelStreaming.ChannelData;

import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChannelRangeRequestMessageProcessor extends ETPMessageProcessor<MessageHeader, ChannelData> {

    public long getDefaultTimeout(){
        return 20L;
    }

    /**
     * Each call releases exactly one latch count, so a latch created with count one is freed by
     * the first reply.
     */
    @Override
    public ChannelData parse(@NotNull CountDownLatch messageLatch, @NotNull MessageHeader header, @Nullable ChannelData body) {
        messageLatch.countDown();
        return body;
    }
}
