/*
 * Chooses a fresh processor for an incoming message from its header. First the protocol number is
 * compared with the ordinal of each Protocols constant, then the message type within that
 * protocol. Only the listed protocol and type pairs get a processor. Any other pair, or an
 * exception while reading the header, yields null, so callers must check the result before calling
 * process.
 */
package net.elsaza.liverig.talvitro.etp.processor;

import Energistics.Datatypes.MessageHeader;
import Energistics.Datatypes.Protocols;

import net.elsaza.liverig.talvitro.etp.protocol.MessageTypes;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ETPMessageProcessorFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ETPMessageProcessorFactory.class);

    /**
     * For example, a header with the ChannelStreaming ordinal and the ChannelData type gets a new
     * ChannelDataMessageProcessor. The same protocol with an unlisted type falls through every
     * branch and returns null.
     */
    public static ETPMessageProcessor getInstance(@NotNull MessageHeader messageHeader){
        ETPMessageProcessor etpMessageProcessor = null;
        try {
            // The protocol field is matched against enum ordinals, so reordering the Protocols
            // constants would change which numbers match.
            if (Protocols.Core.ordinal() == messageHeader.getProtocol()) {
                // Core types are compared as bare numbers: 1 maps to the session processor and 5
                // to close.
                if (1 == messageHeader.getMessageType()) {
                    etpMessageProcessor = new RequestSessionMessageProcessor();
                } else if (5 == messageHeader.getMessageType()) {
                    etpMessageProcessor = new CloseSessionMessageProcessor();
                }
            } else if (Protocols.Discovery.ordinal() == messageHeader.getProtocol()) {
                if (MessageTypes.Discovery.GetResources == messageHeader.getMessageType()) {
                    etpMessageProcessor = new DiscoveryMessageProcessor();
                }
            } else if (Protocols.ChannelStreaming.ordinal() == messageHeader.getProtocol()) {
                if (MessageTypes.ChannelStreaming.ChannelDescribe == messageHeader.getMessageType() ){
                    etpMessageProcessor = new ChannelMetadataMessageProcessor();
                }else if (MessageTypes.ChannelStreaming.ChannelRangeRequest == messageHeader.getMessageType()) {
                    etpMessageProcessor = new ChannelRangeRequestMessageProcessor();
                }else if (MessageTypes.ChannelStreaming.ChannelStreamingStart == messageHeader.getMessageType()) {
                    // The stream-start, channel-metadata and channel-data types all share
                    // ChannelDataMessageProcessor, which decodes each of their bodies as
                    // ChannelData.
                    etpMessageProcessor = new ChannelDataMessageProcessor();
                } else if (MessageTypes.ChannelStreaming.ChannelStreamingStop == messageHeader.getMessageType()) {
                    etpMessageProcessor = new StopStreamingMessageProcessor();
                } else if (MessageTypes.ChannelStreaming.ChannelMetadata == messageHeader.getMessageType()) {
                    etpMessageProcessor = new ChannelDataMessageProcessor();
                } else if (MessageTypes.ChannelStreaming.ChannelData == messageHeader.getMessageType()) {
                    etpMessageProcessor = new ChannelDataMessageProcessor();
                } else if (MessageTypes.ChannelStreaming.Start == messageHeader.getMessageType()) {
                    etpMessageProcessor = new StartStreamingMessageProcessor();
                }
            } else if (Protocols.Store.ordinal() == messageHeader.getProtocol()) {
                if (MessageTypes.Store.GetObject == messageHeader.getMessageType()) {
                    etpMessageProcessor = new GetObjectMessageProcessor();
                }
            }
        }catch (Exception e){
            // The exception is logged and not rethrown, so the result stays null.
            LOGGER.error("FAIL to read Message Header", e);
        }
        return etpMessageProcessor;
    }
}
