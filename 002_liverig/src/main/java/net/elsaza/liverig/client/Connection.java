/*
 * Keeps one logical link to a remote address. A Reconnecter dials, and on each established socket
 * an OpenConnection is built to do the protocol work. When that OpenConnection reports closure
 * through closeNotifier, the connected flag drops and the Reconnecter is asked to dial again, so
 * sessions cycle until close or sendClose marks this object closed. Sends are forwarded only while
 * an OpenConnection exists and are silently skipped otherwise. The primary flag is copied into
 * each OpenConnection when it is built, so changing it affects only later sessions.
 */
package net.elsaza.liverig.client;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;

import net.elsaza.liverig.protocol.CloseNotifier;
import net.elsaza.liverig.protocol.Components;
import net.elsaza.liverig.protocol.Counters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connection implements Closeable {
    private static final Logger LOGGER = LoggerFactory.getLogger(Connection.class);

    private final Configuration configuration;
    private final Storage storage;
    private final Components components;
    private final Counters counters;
    private final Reconnecter reconnecter;
    private final SocketAddressFactory remoteAddress;
    private final int epoch;
    private final RemoteControlHandler remoteControlHandler;
    /**
     * Replaced on each new session; volatile because sends and close read it from other threads.
     */
    private volatile OpenConnection connection;
    private volatile boolean primary;
    /**
     * Set by close and sendClose; connected() checks it to refuse new sessions.
     */
    private volatile boolean closed;
    private volatile boolean connected;

    /**
     * Passed to each OpenConnection; on closure it clears the connected flag and triggers another
     * dial.
     */
    private final CloseNotifier<OpenConnection> closeNotifier = new CloseNotifier<OpenConnection>() {
        @Override
        public void closed(OpenConnection object) {
            Connection.this.connected = false;
            reconnecter.reconnect();
        }
    };

    Connection(Configuration configuration, Storage storage, Components components, Counters counters, int epoch, boolean primary, RemoteControlHandler remoteControlHandler, SocketAddressFactory remoteAddress, SocketAddress localAddress, long connectTimeout, long reconnectMinimumDelay, long reconnectMaximumDelay) {
        this.configuration = configuration;
        this.storage = storage;
        this.components = components;
        this.counters = counters;
        this.remoteAddress = remoteAddress;
        this.epoch = epoch;
        this.primary = primary;
        this.remoteControlHandler = remoteControlHandler;
        reconnecter = new Reconnecter(components.getSelectorProvider(), remoteAddress, localAddress,
                components.getExecutorServiceFor(Components.ExecutorServiceRole.CONNECT),
                components.getScheduledExecutorServiceFor(Components.ScheduledExecutorServiceRole.TIMEOUT),
                TimeUnit.MILLISECONDS,
                connectTimeout,
                reconnectMinimumDelay,
                reconnectMaximumDelay
        ) {
            // The connected flag is set only after Connection.connected returns normally, so a
            // session refused because of closed never reports connected.
            @Override
            protected void connected(SocketChannel channel, Runnable afterHandshake) throws Exception {
                Connection.this.connected(channel, afterHandshake);
                Connection.this.connected = true;
            }
        };
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public synchronized void close() throws IOException {
        LOGGER.info("closing {}", remoteAddress);
        closed = true;
        reconnecter.close();
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Asks the open session to close. The Reconnecter is not closed here, but any later session is
     * refused by the closed check in connected().
     */
    public void sendClose() throws IOException {
        closed = true;
        if (connection != null)
            connection.sendClose();
    }

    void trySendRealtime(Event event) {
        if (connection != null)
            connection.trySendRealtime(event);
    }

    void trySendBacklog(Event event) {
        if (connection != null)
            connection.trySendBacklog(event);
    }

    public boolean isPrimary() {
        return primary;
    }

    void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /**
     * closed is checked both before and after publishing the new session. If close runs between
     * building the OpenConnection and assigning it, the second check closes the fresh session so
     * it is not left open. The exception is thrown back to the Reconnecter.
     */
    private void connected(SocketChannel channel, Runnable afterHandshake) throws IOException {
        if (closed) {
            throw new AsynchronousCloseException();
        }
        OpenConnection opened = new OpenConnection(configuration, storage, components, counters, channel, epoch, primary, remoteControlHandler, closeNotifier, afterHandshake);
        connection = opened;
        if (closed) {
            opened.close();
            throw new AsynchronousCloseException();
        }
    }
}
