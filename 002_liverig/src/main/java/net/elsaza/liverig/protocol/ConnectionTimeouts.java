package net.elsaza.liverig.protocol;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection timeout logic.
 */
@SuppressWarnings("WeakerAccess")
public abstract class ConnectionTimeouts implements AutoCloseable {
    static class Clock {
        long nanoTime() {
            return System.nanoTime();
        }
    }
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionTimeouts.class);

    private final Clock clock;
    private volatile long nextIdleTimeoutWhen;
    private volatile long idleTimeout;
    private volatile long keepaliveTimeout;
    private long keepaliveTimeoutWhen;
    private final ScheduledExecutorService executor;
    private volatile Future<?> future;
    private volatile boolean closed;

    private final Runnable timeoutTask = this::check;

    public ConnectionTimeouts(ScheduledExecutorService executor, long helloTimeout, TimeUnit timeUnit) {
        this(new Clock(), executor, helloTimeout, timeUnit);
    }

    ConnectionTimeouts(Clock clock, ScheduledExecutorService executor, long helloTimeout, TimeUnit timeUnit) {
        this.clock = clock;
        this.executor = executor;
        future = executor.schedule(timeoutTask, helloTimeout, timeUnit);
    }

    /**
     * Stops all activity related to this class.
     */
    @Override
    public void close() {
        closed = true;
        future.cancel(false);
    }

    /**
     * Setup other timeouts. Should be called when the
     * {@link Commands#SOURCE_HELLO_COMMAND} or
     * {@link Commands#SINK_HELLO_COMMAND} is received.
     * @param idleTimeout the delay after <code>N-1</code> packets before the
     *                    timeout is invoked and
     *                    {@link #timeout()} is called; must be
     *                    positive
     * @param keepaliveTimeout the delay after <code>N-1</code> packets before
     *                         the {@link #keepalive()} callback will be invoked;
     *                         must be positive
     * @param timeUnit the time unit for timeouts
     */
    public void helloReceived(long idleTimeout, long keepaliveTimeout, TimeUnit timeUnit) {
        Util.checkState(this.idleTimeout == 0);
        Util.checkArgument(idleTimeout > 0 && keepaliveTimeout > 0);
        this.idleTimeout = timeUnit.toNanos(idleTimeout);
        this.keepaliveTimeout = timeUnit.toNanos(keepaliveTimeout);
        received();
    }

    /**
     * Invoked when a packet is received. Cancels the idle timeout and starts
     * over.
     */
    public void received() {
        Util.checkState(idleTimeout > 0);
        nextIdleTimeoutWhen = clock.nanoTime() + idleTimeout;
    }

    /**
     * Check for timeout and arrange for the next check.
     */
    private void check() {
        try {
            if (closed)
                return;
            long now = clock.nanoTime();
            long timeoutWhen = nextIdleTimeoutWhen;
            if (timeoutWhen == 0) {
                // how did we get here?
                timeout();
            } else if (timeoutWhen - now > 0) {
                // this is most usual, received() was called recently
                keepaliveTimeoutWhen = 0;
                rearm(timeoutWhen - now);
            } else if (keepaliveTimeoutWhen == 0) {
                // idle timeout expired, time for keepalive
                keepalive();
                keepaliveTimeoutWhen = now + keepaliveTimeout;
                rearm(Math.min(idleTimeout, keepaliveTimeoutWhen - now));
            } else if (keepaliveTimeoutWhen - now > 0) {
                // keepalive was sent but no response received yet
                rearm(Math.min(idleTimeout, keepaliveTimeoutWhen - now));
            } else {
                // keepalive response is too late
                timeout();
            }
        } catch (Exception e) {
            LOGGER.error("Exception in connection timeout handler", e);
        }
    }

    /**
     * Starts the timer.
     * @param delay the delay in nanoseconds
     */
    private void rearm(long delay) {
        future = executor.schedule(timeoutTask, delay, TimeUnit.NANOSECONDS);
        if (closed)
            future.cancel(false);
    }

    /**
     * Invoked by the library to issue a keepalive to the other peer.
     */
    protected abstract void keepalive();

    /**
     * Invoked by the library whenever a timeout occurs.
     */
    protected abstract void timeout();
}
