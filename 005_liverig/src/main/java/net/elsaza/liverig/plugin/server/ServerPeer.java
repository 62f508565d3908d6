/*
 * Adapts one configured peer instance to the server's Peer callbacks and passes each callback on
 * to shared helpers. Authentication results and connection changes are reported through
 * ServerReporter. Events go to EventProcessor, are acknowledged, and are then recorded by
 * ResendRequester, while remote control traffic goes through RemoteControlManager. Timeouts and
 * allowed rig names come from the peer's configuration.
 */
package net.elsaza.liverig.plugin.server;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import com.google.common.base.Strings;
import net.elsaza.liverig.protocol.RemoteControlData;
import net.elsaza.liverig.protocol.SequenceNumber;
import net.elsaza.liverig.protocol.SequenceNumberRange;
import net.elsaza.liverig.protocol.Timestamp;
import net.elsaza.liverig.server.Connection;
import net.elsaza.liverig.server.Peer;

import org.jetbrains.annotations.NotNull;

class ServerPeer implements Peer {
    private final String instance;
    private final ServerExtensionConfig.Peer config;
    /**
     * Read once at construction; the same unmodifiable view from the config goes with every event
     * to the processor.
     */
    private final Set<String> allowed_rig_names;
    private final ServerReporter reporter;
    private final EventProcessor processor;
    private final ResendRequester resend;
    private final RemoteControlManager remoteControl;

    ServerPeer(String instance, ServerExtensionConfig.Peer config, ServerReporter reporter,
               EventProcessor processor, ResendRequester resend, RemoteControlManager remoteControl) {
        this.instance = instance;
        this.config = config;
        this.allowed_rig_names = config.allowed_rig_names();
        this.reporter = reporter;
        this.processor = processor;
        this.resend = resend;
        this.remoteControl = remoteControl;
    }

    public String instance() {
        return instance;
    }

    /**
     * A peer whose configured password is null or empty rejects every attempt; otherwise the
     * supplied password must match exactly. Each failure is reported as a wrong password, subject
     * to the reporter's throttling.
     */
    @Override
    public boolean authenticate(String pass, SocketAddress remoteAddress) {
        boolean authenticated = !Strings.isNullOrEmpty(config.password()) &&
                config.password().equals(pass);
        if (!authenticated)
            reporter.reportWrongPassword(instance, remoteAddress);
        return authenticated;
    }

    /**
     * resend.lastEpoch() is read for the report before resend.connected hears of the connection;
     * resend and remote control are told only after the report is entered.
     */
    @Override
    public void connected(Connection connection) {
        reporter.reportConnected(instance, connection.getRemoteAddress(),
                connection.getPeerParameters(), resend.lastEpoch());
        resend.connected(connection);
        remoteControl.connected(connection);
    }

    @Override
    public void disconnected(Connection connection) {
        reporter.reportDisconnected(instance, connection.getRemoteAddress(), connection.getPeerParameters());
        resend.disconnected(connection);
        remoteControl.disconnected(connection);
    }

    /**
     * Processing happens before the ack and resend bookkeeping after it. A closed channel during
     * the ack is not rethrown: it is reported as a lost ack, and resend.eventReceived still runs.
     * The resent flag goes to both the processor and resend.
     */
    @Override
    public void eventReceived(
            Connection connection, SequenceNumber sequenceNumber, Timestamp timestamp,
            ByteBuffer metadata, ByteBuffer data, boolean resent) {

        processor.eventReceived(
                instance, connection, allowed_rig_names, sequenceNumber, timestamp, metadata, data, resent);

        try {
            connection.sendAck(sequenceNumber);
        } catch (ClosedChannelException e) {
            reporter.reportLostAck(instance, connection.getRemoteAddress(),
                    connection.getPeerParameters(), sequenceNumber, timestamp);
        }

        resend.eventReceived(connection, sequenceNumber, resent);
    }

    @Override
    public void resentLastReceived(
            Connection connection, SequenceNumberRange range, SequenceNumber lastReceived) {
        resend.resentLastReceived(connection, range, lastReceived);
    }

    /**
     * Echo replies are accepted and ignored.
     */
    @Override
    public void echoReceived(
            Connection connection, Timestamp requestTimestamp, Timestamp timestamp, ByteBuffer data) {
    }

    @Override
    public void errorReceived(Connection connection, String message) {
        reporter.reportError(instance, connection.getRemoteAddress(), connection.getPeerParameters(), message);
    }

    /**
     * Delegates to RemoteControlManager.request and returns its future unchanged.
     */
    @NotNull
    CompletableFuture<byte[][]> remoteControlRequest(@NotNull String command, @NotNull byte[][] data) {
        return remoteControl.request(command, data);
    }

    @Override
    public void remoteControlSuccessReceived(Connection c, Timestamp timestamp, RemoteControlData data) {
        remoteControl.success(c, timestamp, data);
    }

    @Override
    public void remoteControlFailureReceived(Connection c, Timestamp timestamp, RemoteControlData data) {
        remoteControl.failure(c, timestamp, data);
    }

    /**
     * Both timeouts come from the peer config with its defaults applied.
     */
    @Override
    public long idleTimeout() {
        return config.idle_timeout();
    }

    @Override
    public long keepaliveTimeout() {
        return config.keepalive_timeout();
    }
}
