/*
 * Collects a discovery GetResources reply that may arrive in several parts. Each part is logged
 * when it carries a resource and is then returned, but the caller's latch is released only for a
 * part that ends the exchange. The three-way flag test below decides which parts count as final.
 */
package net.elsaza.liverig.talvitro.etp.processor;

import Energistics.Datatypes.MessageHeader;
import Energistics.Protocol.Discovery.GetResourcesResponse;

import java.util.concurrent.CountDownLatch;

import net.elsaza.liverig.talvitro.etp.protocol.MessageFlags;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryMessageProcessor extends ETPMessageProcessor<MessageHeader, GetResourcesResponse>{

    private static final Logger LOGGER = LoggerFactory.getLogger(DiscoveryMessageProcessor.class);

    /**
     * Returns 30, the highest default among these processors.
     */
    public long getDefaultTimeout(){
        return 30L;
    }

    @Override
    public GetResourcesResponse parse(@NotNull CountDownLatch messageLatch, @NotNull MessageHeader messageHeader, @NotNull GetResourcesResponse body) {
        // The body is declared not-null but is still checked, so a part without a resource skips
        // the log line instead of throwing.
        if (body != null && body.getResource() != null){
            LOGGER.info("Returning discovery response: {} {} {}", messageHeader.getMessageFlags(), body.getResource().getUri(), body.getResource().getResourceType());
        }

        // The final-part bit counts wherever it is set; the other flags need an exact match.
        if ((MessageFlags.FinalPart.getValue() & messageHeader.getMessageFlags().intValue()) != 0 ||
                MessageFlags.NoData.getValue() == messageHeader.getMessageFlags().intValue() ||
                MessageFlags.None.getValue() == messageHeader.getMessageFlags().intValue()) {

            // A header whose flags equal None, or exactly NoData, also ends the wait. A part with
            // neither of these and no final bit leaves the latch untouched, so the caller keeps
            // waiting for the rest.
            messageLatch.countDown();
        }
        return body;
    }
}
