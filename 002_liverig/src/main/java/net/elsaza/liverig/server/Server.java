/*
 * Listens on a socket and accepts connections on a background task from the LISTEN executor,
 * creating one Connection per accepted channel and keeping them in a synchronized set. The set
 * also acts as a monitor. The listen task waits on it while the open connection limit is reached,
 * and both closeNotifier and close() call notifyAll on it to wake the task. close() closes the
 * listen channel, waits for the task to end, then closes every remaining connection, merging
 * failures into one IOException.
 */
package net.elsaza.liverig.server;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.elsaza.liverig.protocol.CloseNotifier;
import net.elsaza.liverig.protocol.Components;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Server implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(Server.class);

    private final Configuration configuration;
    private final Components components;
    private final SocketAddress localAddress;
    private final ConnectionFactory connectionFactory;
    private final ServerSocketChannel listenChannel;
    private final Future<?> listenTask;
    /**
     * Entries are added by the listen task and removed through closeNotifier when a Connection
     * closes.
     */
    private final Set<Connection> connections = Collections.synchronizedSet(new HashSet<>());

    /**
     * notifyAll wakes a listen task blocked on the limit. For example, with a limit of 2 and two
     * connections open, one closing drops the size to 1 and accepting resumes.
     */
    private final CloseNotifier<Connection> closeNotifier = connection -> {
        synchronized (connections) {
            connections.remove(connection);
            connections.notifyAll();
        }
    };

    public Server(Configuration configuration, Components components, SocketAddress localAddress, int backlog) throws IOException {
        this(configuration, components, localAddress, backlog, new ConnectionFactory());
    }

    public Server(Configuration configuration, Components components, SocketAddress localAddress, int backlog, ConnectionFactory connectionFactory) throws IOException {
        this.configuration = configuration;
        this.components = components;
        this.localAddress = localAddress;
        this.connectionFactory = connectionFactory;
        this.listenChannel = components.getSelectorProvider().openServerSocketChannel();
        // SO_REUSEADDR is set before bind, the point where it takes effect. The listen task is
        // submitted only after the channel is bound.
        this.listenChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        this.listenChannel.bind(localAddress, backlog);
        LOGGER.info("Listening at {}", localAddress);
        this.listenTask = components.getExecutorServiceFor(Components.ExecutorServiceRole.LISTEN).submit(new ListenTask());
    }

    @Override
    public void close() throws IOException {
        // Closing the channel under the same lock and notifying means a waiting task rechecks
        // isOpen(), leaves the wait loop, and gets ClosedChannelException from accept, which ends
        // its loop.
        synchronized (this.connections) {
            this.listenChannel.close();
            this.connections.notifyAll();
        }
        // A listen task failure comes first, and a connection close failure is then attached to it
        // as suppressed.
        IOException exception = waitForListenTask();
        try {
            closeAllConnections();
        } catch (Exception e) {
            if (exception == null) throw e;
            exception.addSuppressed(e);
        }
        if (exception != null) throw exception;
    }

    private IOException waitForListenTask() {
        try {
            this.listenTask.get();
            return null;
        } catch (ExecutionException | InterruptedException e) {
            return new IOException(e);
        }
    }

    private void closeAllConnections() throws IOException {
        // Works on a copy taken under the lock, because each Connection.close() removes itself
        // from the set through closeNotifier while the loop runs.
        HashSet<Connection> clone;
        synchronized (this.connections) {
            clone = new HashSet<>(this.connections);
        }
        IOException exception = null;
        for (Connection connection : clone) {
            try {
                connection.close();
            } catch (Exception e) {
                if (exception == null) exception = asIOException(e);
                else exception.addSuppressed(e);
            }
        }
        // Any entries still present after every close was attempted are reported as leaked.
        if (!this.connections.isEmpty())
            LOGGER.warn("Leaked {} connections", this.connections.size());
        if (exception != null) throw exception;
    }

    private IOException asIOException(Exception e) {
        if (e instanceof IOException) return (IOException) e;
        return new IOException(e);
    }

    private Connection newConnection(SocketChannel connection) throws IOException {
        LOGGER.info("New connection at {} from {}", this.localAddress, connection.getRemoteAddress());
        return this.connectionFactory.newConnection(this.configuration, this.components, connection, this.closeNotifier);
    }

    private class ListenTask implements Runnable {

        @Override
        public void run() {
            while (true) {
                try {
                    SocketChannel connection;
                    // Block while the open connection limit is reached
                    synchronized (connections) {
                        int limit;
                        // The limit is read again on each pass. A limit of 0 or less never blocks,
                        // and a closed channel ends the wait.
                        while (listenChannel.isOpen() && (limit = configuration.openConnectionLimit()) > 0 && connections.size() >= limit) {
                            connections.wait();
                        }
                    }
                    try {
                        connection = listenChannel.accept();
                    } catch (ClosedChannelException e) {
                        LOGGER.info("Stopped listening at {}", localAddress);
                        break;
                    } catch (Exception e) {
                        LOGGER.error("Exception listening at {}", localAddress, e);
                        continue;
                    }
                    // accept returns null only for a non-blocking channel with nothing pending.
                    if (connection == null) continue;
                    try {
                        // If creating the Connection fails, the accepted channel is closed here so
                        // it does not stay open untracked.
                        connections.add(newConnection(connection));
                    } catch (Exception e) {
                        try {
                            connection.close();
                        } catch (Exception suppressed) {
                            e.addSuppressed(suppressed);
                        }
                        LOGGER.warn("Exception accepting connection at {}", localAddress, e);
                    }
                } catch (InterruptedException e) {
                    // An interrupt during the limit wait restores the thread's interrupt flag and
                    // stops listening for good.
                    Thread.currentThread().interrupt();
                    LOGGER.error("Interrupted listening at {}", localAddress, e);
                    break;
                }
            }
        }
    }
}
