/*
 * Runs the sink role of the protocol over a socket channel. It registers the realtime and resent
 * data receivers with the base Protocol and exposes sends for acknowledgements, resend requests
 * and remote-control messages. Each send first calls assertDataPipelineOpen, then delegates to the
 * control or remote-control sender obtained from Protocol.
 */
package net.elsaza.liverig.protocol;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;

import net.elsaza.liverig.plugin.guava.annotations.VisibleForTesting;

public class Sink extends Protocol {

    public Sink(SocketChannel connection, Parameters parameters, Counters counters, Components components, CommandReceiver commandReceiver, RemoteControlReceiver remoteControlReceiver, DataReceiver realtimeDataReceiver, DataReceiver resentDataReceiver)
        throws IOException
    {
        // The public constructor supplies a default TlsChannelFactory, and the package-private one
        // lets tests pass their own.
        this(connection, parameters, counters, components, commandReceiver, remoteControlReceiver, realtimeDataReceiver, resentDataReceiver, new TlsChannelFactory());
    }

    @VisibleForTesting
    Sink(SocketChannel connection, Parameters parameters, Counters counters, Components components, CommandReceiver commandReceiver, RemoteControlReceiver remoteControlReceiver, DataReceiver realtimeDataReceiver, DataReceiver resentDataReceiver, TlsChannelFactory tlsFactory)
        throws IOException
    {
        super(connection, ProtocolController.Mode.SINK, parameters, counters, components, commandReceiver, remoteControlReceiver, tlsFactory);
        setDataReceivers(realtimeDataReceiver, resentDataReceiver);
    }

    public void sendAck(SequenceNumber sequenceNumber) throws ClosedChannelException {
        // Runs before the sender is touched, so if it throws ClosedChannelException nothing is
        // sent.
        assertDataPipelineOpen();
        // Goes to ControlSender.sendAck, a pushed message with command code 2.
        controlSender().sendAck(sequenceNumber);
    }

    public void sendResendRequest(SequenceNumberRange range) throws ClosedChannelException {
        assertDataPipelineOpen();
        controlSender().sendResendRequest(range);
    }

    public void sendRemoteControlRequest(RemoteControlData data, boolean push) throws ClosedChannelException {
        assertDataPipelineOpen();
        // The push flag is passed through to the remote-control sender unchanged.
        remoteControlSender().sendRequest(data, push);
    }

    public void sendRemoteControlCancel(short tag, boolean push) throws ClosedChannelException {
        assertDataPipelineOpen();
        remoteControlSender().sendCancel(tag, push);
    }

    public void sendRemoteControlCanceled(short tag, boolean push) throws ClosedChannelException {
        assertDataPipelineOpen();
        remoteControlSender().sendCanceled(tag, push);
    }
}
