/*
 * Sets up one peer connection: it wraps a connected socket in TLS, builds a sender pipeline and a
 * receiver pipeline over it, and gives both an inner Controller that acts as their shared
 * ProtocolController. After construction only the control path exists. start() sends the hello
 * when the mode is SOURCE. When the controller's openDataPipeline callback fires, it opens the
 * data path on the sending side for a source or the receiving side for a sink, plus remote control
 * in both directions. An external close, a peer close message or a processing error each closes
 * the channel and interrupts both pipelines, and the CommandReceiver is notified once.
 */
package net.elsaza.liverig.protocol;

import java.io.Closeable;
import java.io.IOException;
import java.net.StandardSocketOptions;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Protocol implements Closeable
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Protocol.class);

    // Components
    private final ReceiverPipeline receiverPipeline;
    private final SenderPipeline senderPipeline;
    /**
     * Holds the TLS-wrapped channel, not the raw socket, so every isOpen check and close in this
     * class acts on the wrapper.
     */
    private final Channel connection;
    private final CommandReceiver commandReceiver;

    //Var
    private volatile boolean dataPipelineOpen;

    Protocol(SocketChannel connection,
             ProtocolController.Mode mode,
             Parameters parameters,
             Counters counters,
             Components components,
             CommandReceiver commandReceiver,
             RemoteControlReceiver remoteControlReceiver,
             TlsChannelFactory tlsFactory) throws IOException {
        // The socket must already be connected; on an unconnected one this fails before any option
        // is set or any wrapping is done.
        if(!connection.isConnected()) {
            throw new NotYetConnectedException();
        }

        // Disables Nagle's algorithm, so small control and pushed messages are written without a
        // coalescing delay.
        connection.setOption(StandardSocketOptions.TCP_NODELAY, true);
        final ByteChannel tlsConnection = tlsFactory.wrap(connection, mode, parameters);
        this.connection = tlsConnection;
        this.commandReceiver = commandReceiver;
        // One Controller is shared by both pipelines, so mode, parameters, counters and close
        // handling are common to both sides. The sender pipeline is built first because the
        // ControlReceiver handed to the receiver pipeline takes the sender's ControlSender.
        final ProtocolController master = new Controller(mode, parameters, counters);

        // Create the sender pipeline
        senderPipeline = new SenderPipeline(tlsConnection, master, components);
        // Create the receiver pipeline
        receiverPipeline = new ReceiverPipeline(tlsConnection,
                master,
                components,
                remoteControlReceiver,
                new ControlReceiver(
                        senderPipeline.controlSender(),
                        master,
                        commandReceiver
                )
        );
        // Now we really have both sender and receiver pipelines.
    }

    /**
     * A source sends its hello carrying the parameters here; a sink sends nothing and waits for
     * the peer. It fails if the connection is already closed.
     */
    public void start() throws ClosedChannelException {
        if (!connection.isOpen()) {
            throw new ClosedChannelException();
        }
        senderPipeline.start();
    }

    // This is called by the controller as callback
    private void openSenderDataPipeline()
    {
        // The same flag is tested in openReceiverDataPipeline, and assertDataPipelineOpen later
        // checks that it was set.
        Util.checkState(!dataPipelineOpen);

        dataPipelineOpen = true;

        // Create sender pipeline for data
        senderPipeline.openDataPipeline();
    }

    // This is called by the controller as callback
    private void openReceiverDataPipeline()
    {
        Util.checkState(!dataPipelineOpen);

        dataPipelineOpen = true;

        // Create receiver pipeline for data
        receiverPipeline.openDataPipeline();
    }

    // This is called by the controller as callback
    private void openRemoteControlPipeline()
    {
        // Remote control is opened in both directions, whatever the mode.
        senderPipeline.openRemoteControlPipeline();
        receiverPipeline.openRemoteControlPipeline();
    }

    // This is an external call to close the protocol and underlying connection.
    @Override
    public void close() throws IOException
    {
        // Closes the channel first, then interrupts the pipeline tasks. This is also reached
        // through Controller.closeWithException, so it can run more than once on one connection.
        connection.close();
        senderPipeline.interrupt();
        receiverPipeline.interrupt();
    }

    void assertDataPipelineOpen() throws ClosedChannelException {
        if (!connection.isOpen()) {
            throw new ClosedChannelException();
        }
        // Echo requests are refused until the handshake callback has opened the data pipeline.
        Util.checkState(dataPipelineOpen, "Cannot be sent before receiving initial hello");
    }

    public void sendEchoRequest(byte[] payload) throws ClosedChannelException
    {
        assertDataPipelineOpen();

        controlSender().sendEchoRequest(payload);
    }

    /**
     * Unlike an echo request, a close can be sent as soon as the connection is open, even before
     * the handshake.
     */
    public void sendClose(byte[] message) throws ClosedChannelException
    {
        if (!connection.isOpen()) {
            throw new ClosedChannelException();
        }

        controlSender().sendClose(message);
    }

    public void sendClose() throws ClosedChannelException
    {
        // The no-argument form sends a zero-length close message.
        final byte[] empty = {};
        sendClose(empty);
    }

    // Implement the master controller callbacks. Most of these just forward
    // work to the main Protocol class, but some forward off to different modules.
    private class Controller implements ProtocolController {
        private final ProtocolController.Mode mode;
        private final Parameters parameters;
        private final Counters counters;
        // Keeps tracks of whether we already closed the receivers manager.
        // Make sure it only gets signaled once if multiple closing events happen.
        private boolean commandReceiverClosed;

        public Controller(ProtocolController.Mode mode, Parameters parameters, Counters counters) {
            this.mode = mode;
            this.parameters = parameters;
            this.counters = counters;
        }

        @Override
        public ProtocolController.Mode mode() {
            return mode;
        }

        @Override
        public Parameters parameters() {
            return parameters;
        }

        @Override
        public Counters counters() {
            return counters;
        }

        // Callbacks required to create right queue for
        // current master configuration.
        @Override
        public BlockingQueue<PushableByteBuffer> newPushableByteBufferQueue() {
            // Each call makes a fresh bounded queue sized by parameters.queueCapacity;
            // ArrayBlockingQueue throws IllegalArgumentException for a capacity below 1.
            return new ArrayBlockingQueue<>(parameters.queueCapacity);
        }

        @Override
        public BlockingQueue<TimestampedByteBuffer> newTimestampedByteBufferQueue() {
            return new ArrayBlockingQueue<>(parameters.queueCapacity);
        }

        @Override
        public void openDataPipeline() {
            // Mode sets the direction of the data path: a source only sends data and a sink only
            // receives it. Both then get remote control.
            if(mode == ProtocolController.Mode.SOURCE) {
                openSenderDataPipeline();
            }

            if(mode == ProtocolController.Mode.SINK) {
                openReceiverDataPipeline();
            }

            Protocol.this.openRemoteControlPipeline();
        }

        // Close message received from the peer.
        @Override
        public void closeReceived(String message) {
            // The connection is torn down before the peer's message is logged; an empty message is
            // not logged.
            closeWithException(null);
            if(!message.isEmpty()) {
                LOGGER.warn("Close received with message {}", message);
            }
        }

        // Handle errors...
        @Override
        public void invalidStream(int stream, TimestampedByteBuffer tbb) {
            // Framing and decoding errors are logged and add 1 to ERRORS but leave the connection
            // open; accessDenied below only logs.
            LOGGER.warn("Invalid stream {}", stream);
            counters.add(Counters.Counter.ERRORS, 1);
        }

        @Override
        public void invalidCommand(byte command, TimestampedByteBuffer tbb) {
            LOGGER.warn("Invalid command {}", command);
            counters.add(Counters.Counter.ERRORS, 1);
        }

        @Override
        public void invalidData(Exception e, TimestampedByteBuffer tbb) {
            LOGGER.warn("Data framing error", e);
            counters.add(Counters.Counter.ERRORS, 1);
        }

        @Override
        public void accessDenied(AccessDenied e) {
            LOGGER.warn("Access denied", e);
        }

        // Closing callback.
        @Override
        public void closing() {
            closeWithException(null);
        }

        /**
         * Synchronized, so failures from reader, writer and processing threads notify the
         * CommandReceiver one at a time. The close itself still runs on every call.
         */
        @Override
        public synchronized void closeWithException(Exception e) {
            // Only attempt to signal close once
            try {
                Protocol.this.close();
            } catch(Exception e2) {
                // A failure during close is attached to the triggering exception so that it
                // reaches CommandReceiver.closed; without a triggering exception it is only
                // logged.
                if(e != null) {
                    e.addSuppressed(e2);
                } else {
                    LOGGER.warn("Connection I/O error during close", e2);
                }
            }
            if(!commandReceiverClosed) {
                commandReceiverClosed = true;
                // e is null for an orderly close (a peer close message or the closing callback)
                // and holds the cause otherwise.
                commandReceiver.closed(e);
            }
        }
    }

    void setDataReceivers(
            DataReceiver realtimeDataReceiver,
            DataReceiver resentDataReceiver)
    {
        // Call this before the data pipeline opens, because the receivers are read only when
        // openDataPipeline builds the parsers.
        receiverPipeline.setDataReceivers(realtimeDataReceiver, resentDataReceiver);
    }

    ControlSender controlSender()
    {
        return senderPipeline.controlSender();
    }

    DataSender realtimeDataSender()
    {
        // Returns null until the data pipeline is opened on the sending side, which happens only
        // in SOURCE mode.
        return senderPipeline.realtimeDataSender();
    }

    DataSender resentDataSender()
    {
        return senderPipeline.resentDataSender();
    }

    RemoteControlSender remoteControlSender()
    {
        // Null until the controller callback opens the remote control pipeline.
        return senderPipeline.remoteControlSender();
    }

    ReceiverPipeline receiverPipeline()
    {
        return receiverPipeline;
    }

    SenderPipeline senderPipeline() {
        return senderPipeline;
    }
}
