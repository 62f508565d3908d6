/*
 * Decodes an open-session reply, logs its session id at debug level, then counts the latch down
 * once and returns the body. It keeps the base default timeout of 10.
 */
package net.elsaza.liverig.talvitro.etp.processor;

import Energistics.Datatypes.MessageHeader;
import Energistics.Protocol.Core.OpenSession;

import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestSessionMessageProcessor extends ETPMessageProcessor<MessageHeader, OpenSession> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestSessionMessageProcessor.class);

    @Override
    public OpenSession parse(@NotNull CountDownLatch messageLatch, @NotNull MessageHeader header, @NotNull OpenSession body) {
        LOGGER.debug("Returning open session with id: {} ", body.getSessionId());
        messageLatch.countDown();
        return body;
    }
}
