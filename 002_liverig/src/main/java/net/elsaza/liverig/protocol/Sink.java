/*
 * Receiving side of a connection: it builds the shared Protocol in SINK mode and registers the
 * realtime and resent data receivers. It sends acknowledgements, resend requests, and
 * remote-control requests, cancels and cancel confirmations back to the peer. Every send first
 * calls assertDataPipelineOpen and then goes to either the control sender or the remote-control
 * sender.
 */
package net.elsaza.liverig.protocol;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;

public class Sink extends Protocol {
	
	/**
	 * Uses a new TlsChannelFactory, which in SINK mode wraps the channel as a TLS server when the
	 * parameters carry an SSL context.
	 */
	public Sink(SocketChannel connection, Parameters parameters, Counters counters, Components components,
				CommandReceiver commandReceiver, RemoteControlReceiver remoteControlReceiver,
				DataReceiver realtimeDataReceiver, DataReceiver resentDataReceiver) throws IOException {
		this(connection, parameters, counters, components, commandReceiver, remoteControlReceiver,
			 realtimeDataReceiver, resentDataReceiver, new TlsChannelFactory());
	}

	/**
	 * Accepts the TLS factory from the caller; the public constructor delegates here.
	 */
	@VisibleForTesting
	Sink(SocketChannel connection, Parameters parameters, Counters counters, Components components,
				CommandReceiver commandReceiver, RemoteControlReceiver remoteControlReceiver,
				DataReceiver realtimeDataReceiver, DataReceiver resentDataReceiver,
				TlsChannelFactory tlsFactory) throws IOException {
		super(connection, ProtocolController.Mode.SINK, parameters, counters, components, commandReceiver,
			  remoteControlReceiver, tlsFactory);
		
		setDataReceivers(realtimeDataReceiver, resentDataReceiver);
	}
		
    public void sendAck(SequenceNumber sequenceNumber) throws ClosedChannelException {

    	assertDataPipelineOpen();
    	controlSender().sendAck(sequenceNumber);
    }
    
    /**
     * The range names the sequence numbers to be sent again; it travels over the control sender,
     * like acks.
     */
    public void sendResendRequest(SequenceNumberRange range) throws ClosedChannelException {

    	assertDataPipelineOpen();
    	controlSender().sendResendRequest(range);
    }
    
    public void sendRemoteControlRequest(RemoteControlData data, boolean push) throws ClosedChannelException {

    	assertDataPipelineOpen();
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
