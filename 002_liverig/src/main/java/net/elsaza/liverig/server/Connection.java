/*
 * Serves one accepted socket: builds a protocol Sink from the Configuration and routes the Sink's
 * callbacks to the Peer chosen during authentication. The Sink drives the inner Control,
 * RemoteControl and two Data receivers. Control.authenticate sets the peer.
 * Control.sourceHelloReceived then parses the hello, switches Timeouts from the hello wait to the
 * peer's idle and keepalive timing, and calls peer.connected. Received traffic resets the idle
 * timer through timeouts.received(). Keepalives go out as empty echo requests, and an expired
 * timer closes the connection. The callbacks that use the peer assume a successful authenticate
 * came first, because peer stays null until then.
 */
package net.elsaza.liverig.server;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.elsaza.liverig.protocol.AccessDenied;
import net.elsaza.liverig.protocol.CloseNotifier;
import net.elsaza.liverig.protocol.CommandReceiver;
import net.elsaza.liverig.protocol.Components;
import net.elsaza.liverig.protocol.ConnectionTimeouts;
import net.elsaza.liverig.protocol.Counters;
import net.elsaza.liverig.protocol.DataReceiver;
import net.elsaza.liverig.protocol.Parameters;
import net.elsaza.liverig.protocol.RemoteControlData;
import net.elsaza.liverig.protocol.RemoteControlReceiver;
import net.elsaza.liverig.protocol.SequenceNumber;
import net.elsaza.liverig.protocol.SequenceNumberRange;
import net.elsaza.liverig.protocol.Sink;
import net.elsaza.liverig.protocol.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class Connection implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(Connection.class);

    private static final Marker CONTROL_MARKER = MarkerFactory.getMarker("CONTROL");

    /**
     * Zero-length payload for keepalive echoes; echoReceived forwards only echoes that still carry
     * bytes, so empty ones never reach the peer.
     */
    private static final byte[] EMPTY = {};

    private final Configuration configuration;
    private final CloseNotifier<Connection> closeNotifier;
    private final SocketAddress remoteAddress;
    private final Sink protocol;
    /**
     * Set at the start of authenticate, before the lookup, so a failed attempt also counts;
     * closing() then reports neither peer.disconnected nor disconnectedBeforeAuthentication for
     * it.
     */
    private boolean authenticationAttempted;
    /**
     * Null until authenticate passes both the lookup and the password check.
     */
    private Peer peer;
    /**
     * Null until a source hello parses without error; identity() leaves out the username while it
     * is null.
     */
    private Parameters peerParameters;
    private final ConnectionTimeouts timeouts;

    /**
     * The remote address is read once here, so it is still available for logging after the channel
     * closes. Data(false) and Data(true) fill the Sink's real-time and resent receiver slots in
     * that order. Timeouts starts in its hello phase with configuration.helloTimeout() in
     * milliseconds.
     */
    Connection(Configuration configuration, Components components, SocketChannel connection, CloseNotifier<Connection> closeNotifier, ConnectionFactory connectionFactory) throws IOException {
        this.configuration = configuration;
        this.closeNotifier = closeNotifier;
        this.remoteAddress = connection.getRemoteAddress();
        this.protocol = connectionFactory.newSink(
                connection,
                newSinkParameters(configuration),
                new Counters(),
                components,
                new Control(),
                new RemoteControl(),
                new Data(false),
                new Data(true)
        );
        this.timeouts = new Timeouts(components.getScheduledExecutorServiceFor(Components.ScheduledExecutorServiceRole.TIMEOUT), configuration.helloTimeout());
    }

    @Override
    public void close() throws IOException {
        // Runs the notifications before the Sink is closed, so the server's connection set drops
        // this connection even if protocol.close() throws.
        closing(null);
        this.protocol.close();
    }

    /**
     * The order matters: the notifier first removes this connection from the server's set and can
     * wake a listener blocked on the connection limit. Only then are the peer or the configuration
     * told. A null exception means a normal or local close.
     */
    private void closing(Exception exception) {
        this.closeNotifier.closed(this);
        if (this.peer != null) this.peer.disconnected(this);
        else if (!this.authenticationAttempted)
            this.configuration.disconnectedBeforeAuthentication(remoteAddress, exception);
        this.timeouts.close();
    }

    private static Parameters newSinkParameters(Configuration configuration) {
        Parameters parameters = new Parameters();
        parameters.version = configuration.program_name_version();
        parameters.zlib = configuration.compression();
        parameters.sslContext = configuration.sslContext();
        return parameters;
    }

    /**
     * A missing or non-numeric "epoch" throws NumberFormatException. "primary" is true only for
     * the text "true" in any case, and is false when absent. version and username stay null if
     * absent.
     */
    private static Parameters newSourceParameters(Map<String, String> hello) {
        Parameters parameters = new Parameters();
        parameters.version = hello.get("version");
        parameters.username = hello.get("username");
        parameters.epoch = Integer.parseInt(hello.get("epoch"));
        parameters.primary = Boolean.parseBoolean(hello.get("primary"));
        return parameters;
    }

    public Parameters getPeerParameters() {
        return this.peerParameters;
    }

    public SocketAddress getRemoteAddress() {
        return this.remoteAddress;
    }

    /**
     * Gives the remote address, followed by the username in parentheses once the source hello has
     * been parsed.
     */
    private String identity() {
        StringBuilder sb = new StringBuilder(this.remoteAddress.toString());
        if (this.peerParameters != null) sb.append(" (").append(this.peerParameters.username).append(')');
        return sb.toString();
    }

    /**
     * Each send method delegates straight to the Sink and throws ClosedChannelException once the
     * channel is closed.
     */
    public void sendAck(SequenceNumber sequenceNumber) throws ClosedChannelException {
        protocol.sendAck(sequenceNumber);
    }

    public void sendResendRequest(SequenceNumberRange range) throws ClosedChannelException {
        protocol.sendResendRequest(range);
    }

    public void sendEchoRequest(byte[] payload) throws ClosedChannelException {
        protocol.sendEchoRequest(payload);
    }

    public void sendRemoteControlRequest(RemoteControlData data, boolean push) throws ClosedChannelException {
        protocol.sendRemoteControlRequest(data, push);
    }

    public void sendRemoteControlCancel(short tag, boolean push) throws ClosedChannelException {
        protocol.sendRemoteControlCancel(tag, push);
    }

    private class Control implements CommandReceiver {

        @Override
        public void authenticate(String username, String password) throws AccessDenied {
            authenticationAttempted = true;
            Peer tmp = configuration.findPeer(username, remoteAddress);
            // An unknown username and a wrong password each end in AccessDenied, and peer keeps
            // its previous value.
            if (tmp == null) {
                LOGGER.warn("Unknown peer from {} ({})", remoteAddress, username);
                throw new AccessDenied("Unknown username");
            }
            if (!tmp.authenticate(password, remoteAddress)) {
                LOGGER.warn("Wrong password from {} ({})", remoteAddress, username);
                throw new AccessDenied("Invalid password");
            }
            peer = tmp;
        }

        @Override
        public void sourceHelloReceived(Map<String, String> hello) {
            try {
                // Parsing happens before any peer call, so a malformed hello never reaches
                // peer.connected.
                peerParameters = newSourceParameters(hello);
            } catch (NumberFormatException e) {
                try {
                    // The connection is closed, and any failure of that close is attached to the
                    // parse error before the warning is logged.
                    close();
                } catch (Exception suppressed) {
                    e.addSuppressed(suppressed);
                }
                LOGGER.warn("Invalid data in source hello from {} ({})", remoteAddress, hello.get("username"), e);
                return;
            }
            // Dereferences peer, so the source hello must follow a successful authenticate. The
            // peer's idle and keepalive values are read as milliseconds.
            timeouts.helloReceived(peer.idleTimeout(), peer.keepaliveTimeout(), TimeUnit.MILLISECONDS);
            peer.connected(Connection.this);
        }

        /**
         * A server only acts as sink, so sink HELLO, ACK and RESEND messages from the remote side
         * are just logged.
         */
        @Override
        public void sinkHelloReceived(Map<String, String> hello) {
            LOGGER.warn(CONTROL_MARKER, "Received unexpected HELLO from {} ({})", identity(), hello);
        }

        @Override
        public void ackReceived(SequenceNumber sequenceNumber) {
            LOGGER.warn(CONTROL_MARKER, "Received unexpected ACK from {} ({})", identity(), sequenceNumber);
        }

        @Override
        public void resendRequestReceived(SequenceNumberRange range) {
            LOGGER.warn(CONTROL_MARKER, "Received unexpected RESEND from {} ({})", identity(), range);
        }

        @Override
        public void echoReceived(Timestamp requestTimestamp, Timestamp responseTimestamp, ByteBuffer data) {
            // Every echo counts as traffic for the idle timer, even one without payload.
            timeouts.received();
            if (data.remaining() > 0)
                peer.echoReceived(Connection.this, requestTimestamp, responseTimestamp, data);
        }

        @Override
        public void closeReceived(String message) {
            // An empty CLOSE message is treated as a normal close, while a non-empty one is passed
            // to the peer as an error reason.
            if (message.isEmpty())
                LOGGER.info(CONTROL_MARKER, "Received CLOSE from {}", identity());
            else {
                LOGGER.warn(CONTROL_MARKER, "Received CLOSE from {} ({})", identity(), message);
                peer.errorReceived(Connection.this, message);
            }
        }

        @Override
        public void resentLastReceived(SequenceNumberRange range, SequenceNumber last) {
            LOGGER.info(CONTROL_MARKER, "Received RESENT_LAST from {} ({} {})", identity(), range, last);
            peer.resentLastReceived(Connection.this, range, last);
        }

        @Override
        public void closed(Exception exception) {
            if (exception == null)
                LOGGER.info("Connection closed from {}", identity());
            else
                LOGGER.warn("Connection closed from {}", identity(), exception);
            // The Sink reports its own closure here, so only the notifications run;
            // protocol.close() is not called again.
            closing(exception);
        }
    }

    /**
     * ConnectionTimeouts schedules on the executor with the TIMEOUT role and calls keepalive() and
     * timeout() back into this class.
     */
    private class Timeouts extends ConnectionTimeouts {

        public Timeouts(ScheduledExecutorService executor, long helloTimeout) {
            super(executor, helloTimeout, TimeUnit.MILLISECONDS);
        }

        @Override
        protected void keepalive() {
            try {
                // A failed keepalive send closes the whole connection, with any close failure
                // attached to the send exception.
                protocol.sendEchoRequest(EMPTY);
            } catch (Exception e) {
                try {
                    close();
                } catch (Exception suppressed) {
                    e.addSuppressed(suppressed);
                }
                LOGGER.warn("Exception sending keepalive ping to {}", identity(), e);
            }
        }

        @Override
        protected void timeout() {
            try {
                // Logs the bare remote address; close() then runs the normal close notifications.
                LOGGER.warn("Timeout from {}", remoteAddress);
                close();
            } catch (Exception e) {
                LOGGER.warn("Exception closing connection from {}", identity(), e);
            }
        }
    }

    private class RemoteControl implements RemoteControlReceiver {

        /**
         * Servers do not serve remote control requests, so each one is answered with a cancel for
         * the same tag, pushed. A ClosedChannelException is ignored because a closed channel can
         * carry no reply.
         */
        @Override
        public void requestReceived(Timestamp timestamp, RemoteControlData data) {
            LOGGER.warn(CONTROL_MARKER, "Received unexpected remote control request from {} ({}: {} bytes)", identity(), data.getTag(), data.size());
            try {
                protocol.sendRemoteControlCanceled(data.getTag(), true);
            } catch (ClosedChannelException ignore) {
            }
        }

        @Override
        public void successReceived(Timestamp timestamp, RemoteControlData data) {
            // Success and failure replies both reset the idle timer before being forwarded to the
            // peer.
            timeouts.received();
            peer.remoteControlSuccessReceived(Connection.this, timestamp, data);
        }

        @Override
        public void failureReceived(Timestamp timestamp, RemoteControlData data) {
            timeouts.received();
            peer.remoteControlFailureReceived(Connection.this, timestamp, data);
        }

        @Override
        public void cancelReceived(Timestamp timestamp, RemoteControlData data) {
            // Unlike success and failure, a cancel is only logged and does not reset the idle
            // timer.
            LOGGER.warn(CONTROL_MARKER, "Received unexpected remote control cancel from {} ({}: {} bytes)", identity(), data.getTag(), data.size());
        }
    }

    private class Data implements DataReceiver {

        /**
         * Tells the two receiver instances apart: true for the Sink's resent stream, false for
         * real-time data.
         */
        private final boolean resent;

        private Data(boolean resent) {
            this.resent = resent;
        }

        @Override
        public void dataReceived(Timestamp timestamp, SequenceNumber sequenceNumber, ByteBuffer metadata, ByteBuffer data) {
            timeouts.received();
            // Every data message resets the idle timer and reaches the peer with this instance's
            // resent flag.
            peer.eventReceived(Connection.this, sequenceNumber, timestamp, metadata, data, resent);
        }
    }
}
