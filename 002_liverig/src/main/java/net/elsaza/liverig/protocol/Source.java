/*
 * Sending side of a connection: it builds the shared Protocol in SOURCE mode. It sends realtime
 * data, resent data with a resent-last message, and remote-control success, failure and cancel
 * confirmations. Each send calls assertDataPipelineOpen first, then hands off to the realtime,
 * resent or remote-control sender.
 */
package net.elsaza.liverig.protocol;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;

public class Source extends Protocol {
	
	/**
	 * Uses a new TlsChannelFactory, which in SOURCE mode wraps the channel as a TLS client when
	 * the parameters carry an SSL context.
	 */
	public Source(SocketChannel connection, Parameters parameters, Counters counters, Components components,
				  CommandReceiver commandReceiver, RemoteControlReceiver remoteControlReceiver) throws IOException {
		this(connection, parameters, counters, components, commandReceiver, remoteControlReceiver, new TlsChannelFactory());
	}

	@VisibleForTesting
	Source(SocketChannel connection, Parameters parameters, Counters counters, Components components,
				  CommandReceiver commandReceiver, RemoteControlReceiver remoteControlReceiver,
				  TlsChannelFactory tlsFactory) throws IOException {
		super(connection, ProtocolController.Mode.SOURCE, parameters, counters, components,
			  commandReceiver, remoteControlReceiver, tlsFactory);
	}	
	
    /**
     * Always passes push as true, unlike the resent and remote-control methods, where the caller
     * chooses.
     */
    public void sendRealtimeData(SequenceNumber sequenceNumber,
    							 byte[] metadata, byte[] data) throws ClosedChannelException {

    	assertDataPipelineOpen();
    	realtimeDataSender().sendData(sequenceNumber, metadata, data, true);
    }
    
    public void sendResentData(SequenceNumber sequenceNumber, byte[] metadata, byte[] data, boolean push) throws ClosedChannelException {

    	assertDataPipelineOpen();
    	resentDataSender().sendData(sequenceNumber, metadata, data, push);
    }

    /**
     * Reports the last sequence number for the given resend range over the same resent sender that
     * carries the data.
     */
    public void sendResentLast(SequenceNumberRange range, SequenceNumber last) throws ClosedChannelException {

    	assertDataPipelineOpen();
    	resentDataSender().sendResentLast(range, last);
    }
    
    public void sendRemoteControlSuccess(RemoteControlData data, boolean push) throws ClosedChannelException {

    	assertDataPipelineOpen();
    	remoteControlSender().sendSuccess(data, push);
    }
    
    public void sendRemoteControlFailure(short tag, byte[] message, boolean push) throws ClosedChannelException {
        
    	assertDataPipelineOpen();
    	remoteControlSender().sendFailure(tag, message, push);
    }
    
    public void sendRemoteControlCanceled(short tag, boolean push) throws ClosedChannelException {

    	assertDataPipelineOpen();
    	remoteControlSender().sendCanceled(tag, push);
    }
}
