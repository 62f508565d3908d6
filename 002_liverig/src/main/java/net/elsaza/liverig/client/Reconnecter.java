/*
 * Keeps a client socket connected. Each attempt runs on the connect executor: it opens a channel,
 * optionally binds it, and blocks in connect while a timer on the timeout executor closes the
 * channel if the connect takes longer than connectTimeout. A connected channel goes to the
 * subclass's connected method. Any failure schedules a new attempt after a delay that doubles
 * between the minimum and the maximum. The constructor starts the first attempt at once, and close
 * stops scheduling and cancels the current attempt with interruption.
 */
package net.elsaza.liverig.client;

import java.net.SocketAddress;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Reconnecter implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(Reconnecter.class);
    private final SelectorProvider selectorProvider;
    private final ExecutorService connectExecutor;
    private final ScheduledExecutorService timeoutExecutor;
    private final SocketAddressFactory remoteAddressFactory;
    private final SocketAddress localAddress;
    private volatile Future<?> connectTask;
    private volatile Future<?> timeoutTask;
    private volatile boolean closed;
    /**
     * True while an attempt is pending or running; the public reconnect only schedules when this
     * flips from false, so repeated calls between successes yield a single attempt.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(true);
    private final TimeUnit timeUnit;
    private final long connectTimeout;
    private final long reconnectMinimumDelay;
    private final long reconnectMaximumDelay;
    /**
     * Starts at 0, so the first connect doubles 0 and the first retry waits exactly
     * reconnectMinimumDelay.
     */
    private final AtomicLong nextReconnectDelay = new AtomicLong();

    public Reconnecter(SelectorProvider selectorProvider, SocketAddressFactory remoteAddress, SocketAddress localAddress, ExecutorService connectExecutor, ScheduledExecutorService timeoutExecutor, TimeUnit timeUnit, long connectTimeout, long reconnectMinimumDelay, long reconnectMaximumDelay) {
        this.selectorProvider = selectorProvider;
        this.connectExecutor = connectExecutor;
        this.timeoutExecutor = timeoutExecutor;
        this.remoteAddressFactory = remoteAddress;
        this.localAddress = localAddress;
        this.timeUnit = timeUnit;
        this.connectTimeout = connectTimeout;
        this.reconnectMinimumDelay = reconnectMinimumDelay;
        this.reconnectMaximumDelay = reconnectMaximumDelay;
        submit();
    }

    public void close() {
        closed = true;

        if (timeoutTask != null)
            timeoutTask.cancel(false);
        // Interrupting a blocking connect closes the channel, and the resulting exception is a
        // kind of AsynchronousCloseException, so it is not logged as a failure.
        connectTask.cancel(true);
    }

    protected abstract void connected(SocketChannel channel, Runnable resetDelay) throws Exception;

    public void reconnect() {
        reconnect(false);
    }
    private void reconnect(boolean force) {
        if (closed) return;

        if (force) {
            connecting.set(true);
        } else {
            if (!connecting.compareAndSet(false, true))
                return;
        }

        // Trace with minimum 1 and maximum 60: retries wait 1, 2, 4, 8 and so on, capped at 60,
        // because connect doubles the value; the max here lifts the initial 0 to the minimum.
        long delay = nextReconnectDelay.accumulateAndGet(reconnectMinimumDelay, Math::max);

        timeoutTask = timeoutExecutor.schedule(this::submit, delay, timeUnit);
    }

    private void submit() {
        if (closed) return;

        connectTask = connectExecutor.submit(this::connect);
    }

    private SocketAddress getRemoteAddress() {
        try {
            return remoteAddressFactory.get();
        } catch (Exception e) {
            LOGGER.error("Exception resolving remote address", e);
            return null;
        }
    }

    private SocketChannel openSocketChannel() {
        try {
            return selectorProvider.openSocketChannel();
        } catch (Exception e) {
            LOGGER.error("Exception opening socket channel", e);
            return null;
        }
    }

    private void connect() {
        if (closed) return;

        nextReconnectDelay.updateAndGet(cur -> Math.min(cur*2, reconnectMaximumDelay));

        SocketAddress remoteAddress = getRemoteAddress();
        SocketChannel channel = openSocketChannel();

        if (remoteAddress == null || channel == null) {
            if (channel != null) {
                try {
                    channel.close();
                } catch (Exception e) {
                    LOGGER.error("Exception closing socket channel", e);
                }
            }
            reconnect(true);
            return;
        }

        try {
            LOGGER.info("Connecting to {}", remoteAddress);

            // If this timer fires first, it closes the channel, which makes the blocked connect
            // throw.
            Future<?> timeout = timeoutExecutor.schedule(() -> {
                try {
                    LOGGER.info("Connection to {} timed out", remoteAddress);
                    channel.close();
                } catch (Exception e1) {
                    LOGGER.error("Cancel of connection to {} failed", remoteAddress, e1);
                }
            }, connectTimeout, timeUnit);

            try
            {
                if (localAddress != null)
                    channel.bind(localAddress);

                channel.connect(remoteAddress);
            } finally {
                // A failed cancel means the timer has already run and closed the channel, so the
                // attempt counts as an asynchronous close even if connect returned.
                if (!timeout.cancel(false))
                    throw new AsynchronousCloseException();
            }
            if (closed) {
                throw new AsynchronousCloseException();
            }

            LOGGER.info("Connected to {}", remoteAddress);
            connecting.set(false);
            // The callback lets the subclass restore the minimum delay once it decides the
            // connection is good.
            connected(channel, () -> nextReconnectDelay.set(reconnectMinimumDelay));
        } catch (Exception e) {
            try {
                channel.close();
            } catch (Exception e1) {
                e.addSuppressed(e1);
            }

            // The timer task already logs timeouts, so asynchronous closes skip the warning.
            if (!(e instanceof AsynchronousCloseException))
                LOGGER.warn("Connection to {} failed", remoteAddress, e);

            reconnect(true);
        }
    }
}
