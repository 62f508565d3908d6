/*
 * Returns a decoded channel-metadata body unchanged after counting the caller's latch down once;
 * the factory uses it for the channel-describe message type.
 */
package net.elsaza.liverig.talvitro.etp.processor;

import Energistics.Datatypes.MessageHeader;
import Energistics.Protocol.ChannelStreaming.ChannelMetadata;

import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChannelMetadataMessageProcessor extends ETPMessageProcessor<MessageHeader, ChannelMetadata> {

    /**
     * Overrides the base default of 10 with 20.
     */
    public long getDefaultTimeout(){
        return 20L;
    }

    @Override
    public ChannelMetadata parse(@NotNull CountDownLatch messageLatch, @NotNull MessageHeader header, @Nullable ChannelMetadata body) {
        messageLatch.countDown();
        return body;
    }
}
