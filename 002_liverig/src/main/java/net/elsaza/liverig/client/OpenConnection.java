/*
 * Runs one client connection over a SocketChannel. It wraps the channel in a Source protocol
 * object that sends realtime and backlog events, answers the peer's RESEND requests from a queued
 * background task, runs remote control requests on an executor, and applies hello, idle and
 * keepalive timeouts. Protocol callbacks arrive through the inner Control and RemoteControl
 * classes. The volatile closed flag and the tag-keyed request map are shared by those callbacks,
 * the executor tasks and the send methods. The constructor builds the resend task, protocol and
 * timeouts before starting the protocol; a sink HELLO then arms the idle timeouts and runs
 * afterHandshake.
 */
package net.elsaza.liverig.client;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.elsaza.liverig.protocol.AccessDenied;
import net.elsaza.liverig.protocol.BlockingQueueProcessingTask;
import net.elsaza.liverig.protocol.CloseNotifier;
import net.elsaza.liverig.protocol.CommandReceiver;
import net.elsaza.liverig.protocol.Components;
import net.elsaza.liverig.protocol.ConnectionTimeouts;
import net.elsaza.liverig.protocol.Counters;
import net.elsaza.liverig.protocol.Parameters;
import net.elsaza.liverig.protocol.RemoteControlData;
import net.elsaza.liverig.protocol.RemoteControlReceiver;
import net.elsaza.liverig.protocol.SequenceNumber;
import net.elsaza.liverig.protocol.SequenceNumberRange;
import net.elsaza.liverig.protocol.Source;
import net.elsaza.liverig.protocol.Timestamp;
import net.elsaza.liverig.util.SafeConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

class OpenConnection implements Closeable {
    private static final Logger LOGGER = LoggerFactory.getLogger(OpenConnection.class);
    private static final Marker CONTROL_MARKER = MarkerFactory.getMarker("CONTROL");
    /**
     * Zero-length body for every keepalive echo request; it is never written, so one shared array
     * is enough.
     */
    private static final byte[] EMPTY = new byte[0];

    private final Storage storage;
    private final RemoteControlHandler remoteControlHandler;
    private final CloseNotifier<OpenConnection> closeNotifier;
    private final Runnable afterHandshake;
    private final SocketAddress remoteAddress;
    private final Source protocol;
    /**
     * Volatile because it is set by close paths and sendClose on one thread and read without a
     * lock by the send methods and the resend task on others. Once true, every try* method returns
     * without sending.
     */
    private volatile boolean closed;
    private final ResendTask resendTask;
    private final ConnectionTimeouts timeouts;
    /**
     * Remote control requests in progress, keyed by tag. An entry is added in requestReceived and
     * removed when its task ends, when a cancel reply is sent, or when submission is rejected;
     * putIfAbsent makes a repeated tag be dropped.
     */
    private final ConcurrentMap<Short, RemoteControlRequestHandle> remoteControlRequests = new ConcurrentHashMap<>();
    private final ExecutorService remoteControlExecutor;

    public OpenConnection(Configuration configuration,
                          Storage storage,
                          Components components,
                          Counters counters,
                          SocketChannel channel,
                          int epoch,
                          boolean primary,
                          RemoteControlHandler remoteControlHandler,
                          CloseNotifier<OpenConnection> closeNotifier,
                          Runnable afterHandshake) throws IOException {

        this.storage = storage;
        this.remoteControlHandler = remoteControlHandler;
        this.closeNotifier = closeNotifier;
        this.afterHandshake = afterHandshake;
        this.resendTask = new ResendTask(
                configuration.resendRequestQueueCapacity(),
                components.getExecutorServiceFor(Components.ExecutorServiceRole.RESEND));
        this.remoteControlExecutor = components.getExecutorServiceFor(Components.ExecutorServiceRole.REMOTE_CONTROL);
        this.remoteAddress = channel.getRemoteAddress();
        this.protocol = new Source(channel,
                newParameters(configuration, epoch, primary),
                counters,
                components,
                new Control(configuration.idleTimeout(), configuration.keepaliveTimeout()),
                new RemoteControl());

        // Built before protocol.start() because Control callbacks such as sinkHelloReceived and
        // ackReceived use timeouts once the protocol is running.
        this.timeouts = new Timeouts(
                components.getScheduledExecutorServiceFor(Components.ScheduledExecutorServiceRole.TIMEOUT),
                configuration.helloTimeout());

        // If starting fails, close(false) stops the resend task, timeouts and protocol without
        // calling closeNotifier, because the caller gets the exception instead.
        try {
            this.protocol.start();

        } catch (Exception e) {
            close(false);
            throw e;
        }
    }

    private static Parameters newParameters(Configuration configuration, int epoch, boolean primary) {
        Parameters parameters = new Parameters();
        parameters.version = configuration.program_name_version();
        parameters.username = configuration.instance();
        parameters.password = configuration.password();
        parameters.epoch = epoch;
        parameters.zlib = configuration.compression();
        parameters.primary = primary;
        parameters.resendThrottleRate = configuration.resendRate();
        parameters.sslContext = configuration.sslContext();
        return parameters;
    }

    /**
     * The public close path notifies closeNotifier, unlike the cleanup after a failed start.
     */
    @Override
    public void close() throws IOException {
        close(true);
    }

    /**
     * Local cleanup runs before the protocol is closed, so the closed flag is already set when
     * protocol.close() runs.
     */
    private void close(boolean notify) throws IOException {
        closing(notify);
        this.protocol.close();
    }

    /**
     * Used from Control.closed, where the protocol has already reported itself closed, so only
     * local cleanup and notification are needed.
     */
    private void closing() {
        closing(true);
    }

    /**
     * The flag is set first so concurrent senders and the resend task stop sending. Then each
     * pending remote control request is canceled, the resend task is canceled with interruption,
     * and the timeouts are closed.
     */
    private void closing(boolean notify) {
        this.closed = true;
        if (notify) {
            closeNotifier.closed(this);
        }

        this.remoteControlRequests.values().forEach(SafeConsumer.safeConsumer(RemoteControlRequestHandle::cancel));
        this.resendTask.stop();
        this.timeouts.close();
    }

    /**
     * Setting closed before sending CLOSE stops further events, resends and remote control replies
     * while the channel stays open. If the channel is already closed, full close() with
     * notification runs instead.
     */
    public void sendClose() throws IOException {
        LOGGER.info("sending close {}", this.remoteAddress);
        try {
            this.closed = true;
            protocol.sendClose();

        } catch (ClosedChannelException e) {
            close();
        }
    }

    /**
     * The sequence number is marked in flight before the send, so a RESEND arriving meanwhile has
     * it in its snapshot and does not resend it. Send failures are only logged.
     */
    void trySendRealtime(Event event) {
        if (closed) return;

        try {
            LOGGER.info("sending event {}", event.sequenceNumber());
            resendTask.addInFlight(event.sequenceNumber());
            protocol.sendRealtimeData(event.sequenceNumber(), event.metadata(), event.data());

        } catch (Exception e) {
            LOGGER.warn("failed send event {}", event.sequenceNumber(), e);
        }
    }

    /**
     * Same in-flight bookkeeping as realtime events, but the event goes out as resent data with
     * push set to true.
     */
    void trySendBacklog(Event event) {
        if (closed) return;

        try {
            LOGGER.info("sending backlog event {}", event.sequenceNumber());
            resendTask.addInFlight(event.sequenceNumber());
            protocol.sendResentData(event.sequenceNumber(), event.metadata(), event.data(), true);

        } catch (Exception e) {
            LOGGER.warn("failed send backlog event {}", event.sequenceNumber(), e);
        }
    }

    /**
     * Resends are not added to the in-flight set; the push flag comes from ResendTask, which sets
     * it only for the last event of a range.
     */
    private void tryResend(Event event, boolean push) {
        if (closed) return;

        try {
            LOGGER.info("resending event {}", event.sequenceNumber());
            protocol.sendResentData(event.sequenceNumber(), event.metadata(), event.data(), push);

        } catch (Exception e) {
            LOGGER.warn("failed resend event {}", event.sequenceNumber(), e);
        }
    }

    /**
     * last is null when nothing in the range was resent.
     */
    private void trySendResentLast(SequenceNumberRange range, SequenceNumber last) {
        if (closed) return;

        try {
            LOGGER.info("last resent event for {} is {}", range, last);
            protocol.sendResentLast(range, last);

        } catch (Exception e) {
            LOGGER.warn("failed send last resent event {}", last);
        }
    }

    /**
     * If the success reply cannot be sent, a canceled reply for the same tag is attempted so the
     * peer still gets an answer for that tag.
     */
    private void trySendRemoteControlSuccess(RemoteControlData data) {
        if (closed) return;
        try {
            LOGGER.info("sending remote control success {} ({} bytes)", data.getTag(), data.size());
            protocol.sendRemoteControlSuccess(data, true);

        } catch (Exception e) {
            LOGGER.warn("failed send remote control success {}", data.getTag(), e);
            trySendRemoteControlCanceled(data.getTag());
        }
    }

    /**
     * The message sent is throwable.toString() encoded as UTF-8. If sending fails, a canceled
     * reply is the fallback.
     */
    private void trySendRemoteControlFailure(short tag, Throwable throwable) {
        if (closed) return;
        try {
            String message = throwable.toString();
            LOGGER.info("sending remote control failure {} ({})", tag, message);
            protocol.sendRemoteControlFailure(tag, message.getBytes(StandardCharsets.UTF_8), true);

        } catch (Exception e) {
            LOGGER.warn("failed send remote control failure {}", tag, e);
            trySendRemoteControlCanceled(tag);
        }
    }

    /**
     * The last fallback for a tag; a failure here is only logged.
     */
    private void trySendRemoteControlCanceled(short tag) {
        if (closed) return;
        try {
            LOGGER.info("sending remote control canceled {}", tag);
            protocol.sendRemoteControlCanceled(tag, true);

        } catch (Exception e) {
            LOGGER.warn("failed send remote control canceled {}", tag, e);
        }
    }

    /**
     * Handles control messages from the peer. The idle and keepalive values are held until the
     * sink HELLO and are treated as milliseconds.
     */
    private class Control implements CommandReceiver {
        private final long idleTimeout;
        private final long keepaliveTimeout;

        private Control(long idleTimeout, long keepaliveTimeout) {
            this.idleTimeout = idleTimeout;
            this.keepaliveTimeout = keepaliveTimeout;
        }

        /**
         * This side does not expect AUTHENTICATE; the call is logged and AccessDenied is never
         * thrown.
         */
        @Override
        public void authenticate(String username, String password) throws AccessDenied {
            LOGGER.error(CONTROL_MARKER, "received unexpected AUTHENTICATE from {} ({})", remoteAddress, username);
        }

        @Override
        public void sourceHelloReceived(Map<String, String> hello) {
            LOGGER.error(CONTROL_MARKER, "received unexpected HELLO from {} ({})", remoteAddress, hello);
        }

        /**
         * Completes the handshake: the timeouts switch from the hello timeout to idle and
         * keepalive, then afterHandshake runs.
         */
        @Override
        public void sinkHelloReceived(Map<String, String> hello) {
            LOGGER.info(CONTROL_MARKER, "received HELLO from {} ({})", remoteAddress, hello);
            timeouts.helloReceived(idleTimeout, keepaliveTimeout, TimeUnit.MILLISECONDS);
            afterHandshake.run();
        }

        /**
         * Counts as activity, lets storage forget the sequence number, and removes it from the
         * in-flight set, so later RESEND snapshots no longer skip it.
         */
        @Override
        public void ackReceived(SequenceNumber sequenceNumber) {
            LOGGER.info(CONTROL_MARKER, "received ACK from {} ({})", remoteAddress, sequenceNumber);
            timeouts.received();
            storage.mayForget(sequenceNumber);
            resendTask.mayForget(sequenceNumber);
        }

        /**
         * put can block while the resend queue is at capacity. If interrupted, the range is
         * dropped and the thread's interrupt flag is restored.
         */
        @Override
        public void resendRequestReceived(SequenceNumberRange range) {
            LOGGER.info(CONTROL_MARKER, "received RESEND from {} ({})", remoteAddress, range);
            timeouts.received();
            try {
                resendTask.put(range);

            } catch (InterruptedException e) {
                LOGGER.warn("resend request interrupted", e);
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Echo replies, including those to keepalive pings, only reset the timeouts.
         */
        @Override
        public void echoReceived(Timestamp requestTimestamp, Timestamp responseTimestamp, ByteBuffer data) {
            LOGGER.info(CONTROL_MARKER, "received ECHO from {} ({}-{}, {} bytes)", remoteAddress, requestTimestamp, responseTimestamp, data.remaining());
            timeouts.received();
        }

        /**
         * CLOSE is only logged; teardown follows through closed().
         */
        @Override
        public void closeReceived(String message) {
            if (message.isEmpty())
                LOGGER.info(CONTROL_MARKER, "received CLOSE from {}", remoteAddress);
            else
                LOGGER.warn(CONTROL_MARKER, "received CLOSE from {} ({})", remoteAddress, message);
        }

        @Override
        public void resentLastReceived(SequenceNumberRange range, SequenceNumber last) {
            LOGGER.warn(CONTROL_MARKER, "received unexpected RESENT_LAST from {} ({} {})", remoteAddress, range, last);
        }

        /**
         * A non-null exception means the connection ended abnormally. Either way, closing() runs
         * with notification, and the protocol is not closed again here.
         */
        @Override
        public void closed(Exception exception) {
            if (exception != null)
                LOGGER.warn("connection to {} closed by exception", remoteAddress, exception);
            else
                LOGGER.info("connection to {} closed", remoteAddress);

            closing();
        }

    }

    /**
     * Handles remote control messages. Only requests and cancels are expected; success and failure
     * from the peer are just logged.
     */
    private class RemoteControl implements RemoteControlReceiver {
        @Override
        public void requestReceived(Timestamp timestamp, RemoteControlData data) {
            LOGGER.info(CONTROL_MARKER, "received remote control request from {} ({}: {} bytes)", remoteAddress, data.getTag(), data.size());
            short tag = data.getTag();
            if (remoteControlHandler == null) {
                LOGGER.warn("Remote control disabled");
                trySendRemoteControlFailure(tag, new RemoteControlDisabled("Remote control disabled"));
                return;
            }

            RemoteControlRequestContext context = new RemoteControlRequestContext(tag);
            RemoteControlRequestHandle handle = new RemoteControlRequestHandle(context);
            if (remoteControlRequests.putIfAbsent(tag, handle) != null) {
                LOGGER.warn("ignoring duplicate remote control tag {}", tag);
                return;
            }

            RemoteControlTask task = new RemoteControlTask(
                    data.getArgs(),
                    context);

            // If the executor refuses the task, a failure reply is sent and the entry is removed;
            // the handle's future stays null.
            try {
                handle.setFuture(remoteControlExecutor.submit(task));

            } catch (Exception e) {
                LOGGER.warn("Rejected execution of remote control request {}", tag, e);
                trySendRemoteControlFailure(tag, e);
                remoteControlRequests.remove(tag);
            }
        }

        @Override
        public void successReceived(Timestamp timestamp, RemoteControlData data) {
            LOGGER.warn(CONTROL_MARKER, "received unexpected remote control success from {} ({}: {} bytes)", remoteAddress, data.getTag(), data.size());
        }

        @Override
        public void failureReceived(Timestamp timestamp, RemoteControlData data) {
            LOGGER.warn(CONTROL_MARKER, "received unexpected remote control failure from {} ({}: {} bytes)", remoteAddress, data.getTag(), data.size());
        }

        /**
         * A cancel for an unknown or already finished tag is ignored. Otherwise the handle cancels
         * its context and future, and canceled() decides whether this side sends the reply.
         */
        @Override
        public void cancelReceived(Timestamp timestamp, RemoteControlData data) {
            LOGGER.info(CONTROL_MARKER, "received remote control cancel from {} ({}: {} bytes)", remoteAddress, data.getTag(), data.size());
            RemoteControlRequestHandle handle = remoteControlRequests.get(data.getTag());
            if (handle == null)
                return;
            handle.cancel();
            canceled(handle.getContext());
        }

        /**
         * Both this method and RemoteControlTask.run call context.start() and act only when it
         * returns true. The finally block removes the tag even if sending the reply throws.
         */
        private void canceled(RemoteControlRequestContext context) {
            if (!context.start())
                return;
            short tag = context.getTag();
            try {
                trySendRemoteControlCanceled(tag);

            } finally {
                remoteControlRequests.remove(tag);
            }
        }
    }

    /**
     * Runs queued RESEND ranges one by one on the resend executor. inFlight is a concurrent set
     * because the send methods add to it and ACK handling removes from it on other threads.
     */
    private class ResendTask extends BlockingQueueProcessingTask<SequenceNumberRangeAndInFlightSnapshot> {
        private final Set<SequenceNumber> inFlight = ConcurrentHashMap.newKeySet();
        /**
         * One-event lookahead, so the last event of a range can be held back and sent with push
         * after RESENT_LAST. Only process touches it, and it is reset after every element.
         */
        private Event next;

        public ResendTask(int queueCapacity, ExecutorService executorService) {
            super(new ArrayBlockingQueue<>(queueCapacity), executorService);
        }

        public void stop() {
            cancel(true);
        }

        public void addInFlight(SequenceNumber sequenceNumber) {
            inFlight.add(sequenceNumber);
        }

        public void mayForget(SequenceNumber sequenceNumber) {
            inFlight.remove(sequenceNumber);
        }

        /**
         * The in-flight set is copied when the request arrives. For example, if 5 and 6 are in
         * flight and storage yields 3 through 7, only 3, 4 and 7 are resent.
         */
        public void put(SequenceNumberRange range) throws InterruptedException {
            super.put(new SequenceNumberRangeAndInFlightSnapshot(range, new HashSet<>(inFlight)));
        }

        @Override
        protected void process(SequenceNumberRangeAndInFlightSnapshot element) {
            if (closed) return;
            try {
                SequenceNumberRange range = element.sequenceNumberRange;
                Set<SequenceNumber> sent = element.inFlightSnapshot;

                // sent.add returns false for an event in the snapshot or already seen in this
                // retrieval, so it is skipped. Each accepted event sends the held one with push
                // false and takes its place.
                storage.retrieveRange(range, event -> {
                    // Throwing CancelRetrieve ends storage retrieval as soon as the connection
                    // closes; it is caught below.
                    if (closed)
                        throw new Storage.CancelRetrieve();

                    if (!sent.add(event.sequenceNumber()))
                        return;

                    if (next != null)
                        tryResend(next, false);

                    next = event;
                });

                // RESENT_LAST names the held event before it is sent with push true. Tracing 3, 4,
                // 7: 3 goes out when 4 arrives, 4 when 7 arrives, then RESENT_LAST for 7, then 7
                // with push. With no events, RESENT_LAST carries null.
                if (next != null) {
                    trySendResentLast(range, next.sequenceNumber());
                    tryResend(next, true);

                } else {
                    trySendResentLast(range, null);
                }

            } catch (Storage.CancelRetrieve ignore) {
                // retrieval stopped because the connection was closed

            } catch (Exception e) {
                LOGGER.error("Exception in resend task", e);
            }

            // The reset runs after success, cancellation and errors alike, so a held event never
            // leaks into the next range.
            next = null;
        }
    }

    /**
     * Queue element pairing a requested range with the in-flight copy taken when it was queued;
     * process also adds resent numbers to that copy.
     */
    private static final class SequenceNumberRangeAndInFlightSnapshot {
        private final SequenceNumberRange sequenceNumberRange;
        private final Set<SequenceNumber> inFlightSnapshot;

        private SequenceNumberRangeAndInFlightSnapshot(
                SequenceNumberRange sequenceNumberRange,
                Set<SequenceNumber> inFlightSnapshot) {

            this.sequenceNumberRange = sequenceNumberRange;
            this.inFlightSnapshot = inFlightSnapshot;
        }
    }

    /**
     * Runs the handler for one tag on the remote control executor and sends exactly one reply on
     * each path that passes context.start().
     */
    private class RemoteControlTask implements Runnable {
        private final byte[][] args;
        private final RemoteControlRequestContext context;

        private RemoteControlTask(byte[][] args, RemoteControlRequestContext context) {
            this.args = args;
            this.context = context;
        }

        @Override
        public void run() {
            // A false start means the cancel path in canceled() already owns the reply.
            if (!context.start())
                return;

            short tag = context.getTag();

            try {
                // If the context was canceled while the handler ran, a canceled reply replaces the
                // success.
                RemoteControlData data = new RemoteControlData(tag, remoteControlHandler.handleRequest(args, context));

                if (context.isCanceled()) {
                    trySendRemoteControlCanceled(tag);
                    return;
                }

                trySendRemoteControlSuccess(data);

            } catch (InterruptedException e) {
                if (context.isCanceled()) {
                    trySendRemoteControlCanceled(tag);
                    return;
                }

                trySendRemoteControlFailure(tag, e);

            } catch (Exception e) {
                trySendRemoteControlFailure(tag, e);

            } catch (Throwable t) {
                LOGGER.error("Unexpected error", t);
                trySendRemoteControlFailure(tag, t);

            } finally {
                remoteControlRequests.remove(tag);
            }
        }

        @Override
        public String toString() {
            return "RemoteControlTask{" +
                    "tag=" + context.getTag() +
                    '}';
        }
    }

    /**
     * Links a request's context to the Future returned by submit. future is volatile because a
     * cancel on the protocol thread may read it while the receiving thread sets it.
     */
    private static final class RemoteControlRequestHandle {
        private final RemoteControlRequestContext context;
        private volatile Future<?> future;

        private RemoteControlRequestHandle(RemoteControlRequestContext context) {
            this.context = context;
        }

        public RemoteControlRequestContext getContext() {
            return context;
        }

        public Future<?> getFuture() {
            return future;
        }

        /**
         * A cancel can arrive after the handle is registered but before the future is set, and
         * would then pass a null future. Checking isCanceled here cancels again with the real
         * future.
         */
        public void setFuture(Future<?> future) {
            this.future = future;
            if (this.context.isCanceled())
                cancel();
        }

        public void cancel() {
            this.context.cancel(future);
        }
    }

    /**
     * Starts with the hello timeout in milliseconds. keepalive sends an empty echo request, and
     * timeout closes the connection.
     */
    private class Timeouts extends ConnectionTimeouts {
        public Timeouts(ScheduledExecutorService executor, long helloTimeout) {
            super(executor, helloTimeout, TimeUnit.MILLISECONDS);
        }

        /**
         * If the ping fails, the connection is closed with notification; any close error is
         * attached as suppressed to the send error before logging.
         */
        @Override
        protected void keepalive() {
            try {
                protocol.sendEchoRequest(EMPTY);

            } catch (Exception e) {
                try { OpenConnection.this.close(); }
                catch (Exception e2) { e.addSuppressed(e2); }
                LOGGER.warn("Exception sending keepalive ping to {}", remoteAddress, e);
            }
        }

        /**
         * Closes the connection, with notification, when the peer has been silent too long; close
         * errors are only logged.
         */
        @Override
        protected void timeout() {
            try {
                LOGGER.warn("Timeout from {}", remoteAddress);
                OpenConnection.this.close();

            } catch (Exception e) {
                LOGGER.warn("Exception closing connection to {}", remoteAddress, e);
            }
        }
    }

    /**
     * toString returns only the simple class name, so the failure text sent to the peer omits the
     * message passed to the constructor.
     */
    private static class RemoteControlDisabled extends RuntimeException {
        RemoteControlDisabled(String errorMessage) {
            super(errorMessage);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }
}
