/*
 * Decodes a body as channel metadata and returns it after one latch count-down. The factory uses
 * it for the channel-streaming Start type, with the base default timeout.
 */
package net.elsaza.liverig.talvitro.etp.processor;

import Energistics.Datatypes.MessageHeader;
import Energistics.Protocol.ChannelStreaming.ChannelMetadata;

import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StartStreamingMessageProcessor extends ETPMessageProcessor<MessageHeader, ChannelMetadata> {

    @Override
    public ChannelMetadata parse(@NotNull CountDownLatch messageLatch, @NotNull MessageHeader header, @Nullable ChannelMetadata body) {
        messageLatch.countDown();
        return body;
    }
}
