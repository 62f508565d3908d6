/*
 * Handles a stop message without reading any body bytes. tryRead is overridden to skip decoding,
 * so parse receives the empty metadata record built by the base class and releases the latch.
 */
package net.elsaza.liverig.talvitro.etp.processor;

import Energistics.Datatypes.MessageHeader;
import Energistics.Protocol.ChannelStreaming.ChannelMetadata;

import java.util.concurrent.CountDownLatch;

import org.apache.avro.io.BinaryDecoder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StopStreamingMessageProcessor extends ETPMessageProcessor<MessageHeader, ChannelMetadata> {
    @Override
    protected ChannelMetadata tryRead(@NotNull ChannelMetadata body, @NotNull BinaryDecoder binaryDecoder) throws Exception {
        return body;
    }

    @Override
    public ChannelMetadata parse(@NotNull CountDownLatch messageLatch, @NotNull MessageHeader header, @Nullable ChannelMetadata body) {
        messageLatch.countDown();
        return body;
    }
}
