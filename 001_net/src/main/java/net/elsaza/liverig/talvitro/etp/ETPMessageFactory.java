/*
 * Builds the ETP message headers and the session request that the client sends. Every header
 * follows one pattern: a protocol number from the Protocols enum ordinal, a message type,
 * correlation id 0, and a message id drawn from one shared counter. Because of that counter, ids
 * are unique and rising across all message kinds from one factory instance. getRequestSession
 * lists the protocols and roles offered when a session is opened.
 */
package net.elsaza.liverig.talvitro.etp;

import Energistics.Datatypes.MessageHeader;
import Energistics.Datatypes.Protocols;
import Energistics.Datatypes.SupportedProtocol;
import Energistics.Datatypes.Version;
import Energistics.Protocol.Core.RequestSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.elsaza.liverig.talvitro.etp.protocol.MessageFlags;
import net.elsaza.liverig.talvitro.etp.protocol.MessageTypes;

class ETPMessageFactory {

    /**
     * getAndIncrement hands out 1, 2, 3 and so on atomically, so concurrent callers never get the
     * same id; on a new factory, requestSessionMessage then objectMessage get ids 1 and 2.
     */
    private AtomicLong nextMessageId = new AtomicLong(1);

    /**
     * The protocol value is the Protocols enum ordinal, so the enum's declaration order decides
     * the number sent, and reordering that enum would change every header built here.
     */
    MessageHeader discoverMessage() {
        return MessageHeader.newBuilder()
                .setMessageType(1)
                .setProtocol(Protocols.Discovery.ordinal())
                .setCorrelationId(0)
                .setMessageId(nextMessageId.getAndIncrement())
                .setMessageFlags(MessageFlags.None.ordinal())
                .build();
    }

    /**
     * Its flags come from MessageFlags.FinalPart.getValue() rather than an enum ordinal, and its
     * message type comes from MessageTypes.Store.
     */
    MessageHeader objectMessage() {
        return MessageHeader.newBuilder()
                .setProtocol(Protocols.Store.ordinal())
                .setMessageType(MessageTypes.Store.GetObject)
                .setCorrelationId(0L)
                .setMessageId(nextMessageId.getAndIncrement())
                .setMessageFlags(MessageFlags.FinalPart.getValue())
                .build();
    }

    /**
     * Sets the same message type value as discoverMessage; only the protocol field, Core here,
     * tells the two apart.
     */
    MessageHeader requestSessionMessage() {
        return MessageHeader.newBuilder()
                .setMessageType(1)
                .setProtocol(Protocols.Core.ordinal())
                .setCorrelationId(0)
                .setMessageId(nextMessageId.getAndIncrement())
                .setMessageFlags(MessageFlags.None.ordinal())
                .build();
    }

    /**
     * Same Core protocol as requestSessionMessage but a different message type value.
     */
    MessageHeader closeSessionMessage() {
        return MessageHeader.newBuilder()
                .setMessageType(5)
                .setProtocol(Protocols.Core.ordinal())
                .setCorrelationId(0)
                .setMessageId(nextMessageId.getAndIncrement())
                .setMessageFlags(MessageFlags.None.ordinal())
                .build();
    }

    /**
     * This and the following ChannelStreaming headers differ only in the MessageTypes constant
     * they set, and their ids still come from the shared counter.
     */
    MessageHeader startMessage() {
        return MessageHeader.newBuilder()
                .setMessageType(MessageTypes.ChannelStreaming.Start)
                .setProtocol(Protocols.ChannelStreaming.ordinal())
                .setCorrelationId(0)
                .setMessageId(nextMessageId.getAndIncrement())
                .setMessageFlags(MessageFlags.None.ordinal())
                .build();
    }

    MessageHeader channelStreamingStartMessage() {
        return MessageHeader.newBuilder()
                .setMessageType(MessageTypes.ChannelStreaming.ChannelStreamingStart)
                .setProtocol(Protocols.ChannelStreaming.ordinal())
                .setCorrelationId(0)
                .setMessageId(nextMessageId.getAndIncrement())
                .setMessageFlags(MessageFlags.None.ordinal())
                .build();
    }

    MessageHeader channelStreamingStopMessage() {
        return MessageHeader.newBuilder()
                .setMessageType(MessageTypes.ChannelStreaming.ChannelStreamingStop)
                .setProtocol(Protocols.ChannelStreaming.ordinal())
                .setCorrelationId(0)
                .setMessageId(nextMessageId.getAndIncrement())
                .setMessageFlags(MessageFlags.None.ordinal())
                .build();
    }

    MessageHeader channelRangeRequestMessage() {
        return MessageHeader.newBuilder()
                .setMessageType(MessageTypes.ChannelStreaming.ChannelRangeRequest)
                .setProtocol(Protocols.ChannelStreaming.ordinal())
                .setCorrelationId(0)
                .setMessageId(nextMessageId.getAndIncrement())
                .setMessageFlags(MessageFlags.None.ordinal())
                .build();
    }

    MessageHeader channelDescribeMessage() {
        return MessageHeader.newBuilder()
                .setMessageType(MessageTypes.ChannelStreaming.ChannelDescribe)
                .setProtocol(Protocols.ChannelStreaming.ordinal())
                .setCorrelationId(0)
                .setMessageId(nextMessageId.getAndIncrement())
                .setMessageFlags(MessageFlags.None.ordinal())
                .build();
    }

    RequestSession getRequestSession(String application, String appVersion) {
        List<SupportedProtocol> supportedProtocols = new ArrayList<>();

        Version version = Version.newBuilder()
                .setMajor(1)
                .setMinor(1)
                .setRevision(0)
                .setPatch(0)
                .build();

        supportedProtocols.add(SupportedProtocol.newBuilder()
                .setProtocol(1)
                .setProtocolVersion(version)
                .setRole("producer")
                .setProtocolCapabilities(new HashMap<>())
                .build());

        supportedProtocols.add(SupportedProtocol.newBuilder()
                .setProtocol(3)
                .setProtocolVersion(version)
                .setRole("store")
                .setProtocolCapabilities(new HashMap<>())
                .build());

        supportedProtocols.add(SupportedProtocol.newBuilder()
                .setProtocol(4)
                .setProtocolVersion(version)
                .setRole("store")
                .setProtocolCapabilities(new HashMap<>())
                .build());

        supportedProtocols.add(SupportedProtocol.newBuilder()
                .setProtocol(5)
                .setProtocolVersion(version)
                .setRole("store")
                .setProtocolCapabilities(new HashMap<>())
                .build());

        supportedProtocols.add(SupportedProtocol.newBuilder()
                .setProtocol(6)
                .setProtocolVersion(version)
                .setRole("store")
                .setProtocolCapabilities(new HashMap<>())
                .build());

        // application and appVersion are passed through unchanged, and the list of supported
        // objects is sent empty.
        return RequestSession.newBuilder()
                .setApplicationName(application)
                .setApplicationVersion(appVersion)
                .setRequestedProtocols(supportedProtocols)
                .setSupportedObjects(new ArrayList<>())
                .build();
    }
}
