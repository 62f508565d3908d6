package net.elsaza.liverig.protocol;

import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.elsaza.liverig.plugin.guava.annotations.VisibleForTesting;

/**
 * Demultiplexer is a stream reader and demultiplexor. The procedure below happens in a loop, until the connection is
 * closed or the reader is cancelled:
 * <li><p/>1. The stream header is read (12 octets):
 * <p/>- 1b: the stream identifier;
 * <p/>- 3b: the stream payload length (0..((1 << 24) - 1));
 * <p/>- 8b: the remote timestamp, as set by the sender;
 * <li><p/>2. A {@link TimestampedByteBuffer} is allocated with appropriate capacity, to hold a read from the input
 * channel. The local timestamp is set;
 * <li><p/>3. The correct {@link ReceiverConsumer} is determined by the stream header;
 * <li><p/>4. The output buffer is dispatched to the {@link ReceiverConsumer}, or reported to the master as an invalid
 * stream if there is none;
 * <p>When the channel closes, the master is notified with {@link ProtocolController#closing()}; any other failure is
 * passed to {@link ProtocolController#closeWithException(Exception)}.
 */
class Demultiplexer {

    /**
     * Indexed by stream id 0 to 3, and kept in the same order as the cases in streamConsumer.
     */
    private static final Counters.Counter[] COUNTERS = {Counters.Counter.RECEIVED_BYTES_CONTROL, Counters.Counter.RECEIVED_BYTES_REALTIME, Counters.Counter.RECEIVED_BYTES_RESENT, Counters.Counter.RECEIVED_BYTES_REMOTE_CONTROL};

    private final ReadableByteChannel input;
    private final ProtocolController master;
    private final Counters counters;
    private final ReceiverConsumer control;
    private volatile ReceiverConsumer realtimeData;
    private volatile ReceiverConsumer resentData;
    private volatile ReceiverConsumer remoteControl;
    private volatile boolean cancelled;
    private final Future<?> future;

    Demultiplexer(ReadableByteChannel input, ProtocolController master, ExecutorService executor, ReceiverConsumer control) {
        this.input = input;
        this.master = master;
        this.counters = master.counters();
        this.control = control;
        this.future = executor.submit(this::run);
    }

    /**
     * The flag stops the loop between reads; cancelling the future interrupts a blocked read.
     */
    public void interrupt() {
        cancelled = true;
        future.cancel(true);
    }

    private void run() {
        ByteBuffer header = ByteBuffer.allocate(12);
        try {
            while (!cancelled) {
                while (header.hasRemaining()) if (cancelled || input.read(header) < 0) throw new ClosedChannelException();
                header.flip();
                int headerValue = header.getInt();
                // Arithmetic shift: a top byte of 0x80 or above gives a negative stream id, which
                // streamConsumer maps to null and so to invalidStream.
                int stream = headerValue >> 24;
                // The low 24 bits are the payload length, so at most 16777215 bytes are allocated
                // per frame.
                int length = headerValue & 0x00FFFFFF;
                long remoteTimestamp = header.getLong();
                header.clear();

                TimestampedByteBuffer tbb = new TimestampedByteBuffer(length);
                ByteBuffer buf = tbb.buffer();
                while (buf.hasRemaining()) if (cancelled || input.read(buf) < 0) throw new ClosedChannelException();
                buf.flip();
                tbb.setRemoteTimestamp(remoteTimestamp);
                tbb.setLocalTimestamp(System.currentTimeMillis());

                ReceiverConsumer consumer = streamConsumer(stream);
                if (consumer != null) {
                    // Counts the 12-byte header plus the payload; remaining() is the payload
                    // length after the flip.
                    counters.add(COUNTERS[stream], header.capacity() + buf.remaining());
                    consumer.consume(tbb);
                } else {
                    // Streams 1 to 3 are null until their pipelines are opened, so frames that
                    // arrive before then are reported as invalid.
                    master.invalidStream(stream, tbb);
                }
            }
        } catch (ClosedChannelException e) {
            master.closing();
        } catch (Exception e) {
            master.closeWithException(e);
        }
    }

    private ReceiverConsumer streamConsumer(int stream) {
        switch (stream) {
            case 0: return control;
            case 1: return realtimeData;
            case 2: return resentData;
            case 3: return remoteControl;
            default: return null;
        }
    }

    void setDataConsumers(ReceiverConsumer realtimeData, ReceiverConsumer resentData) {
        this.realtimeData = realtimeData;
        this.resentData = resentData;
    }

    void setRemoteControlConsumer(ReceiverConsumer remoteControl) {
        this.remoteControl = remoteControl;
    }

    @VisibleForTesting
    ReceiverConsumer controlReceiverConsumer() {
        return control;
    }

    @VisibleForTesting
    ReceiverConsumer realtimeDataReceiverConsumer() {
        return realtimeData;
    }

    @VisibleForTesting
    ReceiverConsumer resentDataReceiverConsumer() {
        return resentData;
    }

    @VisibleForTesting
    ReceiverConsumer remoteControlReceiverConsumer() {
        return remoteControl;
    }

}
