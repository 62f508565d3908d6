/*
 * Decodes a close-session body, counts the caller's latch down once and returns the body; the
 * factory chooses it for core message type 5.
 */
package net.elsaza.liverig.talvitro.etp.processor;

import Energistics.Datatypes.MessageHeader;
import Energistics.Protocol.Core.CloseSession;

import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;

public class CloseSessionMessageProcessor extends ETPMessageProcessor<MessageHeader, CloseSession> {

    /**
     * Returns 0, unlike the other processors, whose defaults are all positive.
     */
    public long getDefaultTimeout() {
        return 0L;
    }

    @Override
    public CloseSession parse(@NotNull CountDownLatch messageLatch, @NotNull MessageHeader header, @NotNull CloseSession body) {
        messageLatch.countDown();
        return body;
    }
}
