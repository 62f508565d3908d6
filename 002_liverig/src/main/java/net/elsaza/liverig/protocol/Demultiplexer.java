/*
 * Reads framed messages from one channel on an executor thread started by the constructor and
 * routes each payload to the consumer for its stream: control, realtime data, resent data or
 * remote control. Each frame is a 12-byte header followed by the payload; the header holds an int
 * packing the stream id and a 24-bit length, then the sender's timestamp. The data and remote
 * control consumers are volatile and may be set after reading starts; until then, frames for them
 * go to the controller as invalid streams.
 */
package net.elsaza.liverig.protocol;

import com.google.common.annotations.VisibleForTesting;

import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

class Demultiplexer {
    private static final Counters.Counter[] COUNTERS = new Counters.Counter[]{
        Counters.Counter.RECEIVED_BYTES_CONTROL,
        Counters.Counter.RECEIVED_BYTES_REALTIME,
        Counters.Counter.RECEIVED_BYTES_RESENT,
        Counters.Counter.RECEIVED_BYTES_REMOTE_CONTROL
    };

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
        // Submitting last ensures every field is assigned before the reading thread runs.
        this.future = executor.submit(this::run);
    }

    /**
     * The flag stops the loop at its next check; cancel(true) interrupts the thread if it is
     * blocked in a read.
     */
    public void interrupt() {
        cancelled = true;
        future.cancel(true);
    }

    private void run() {
        // Header: stream id (high byte) and length (low 3 bytes), then the remote timestamp.
        ByteBuffer header = ByteBuffer.allocate(4 + 8);
        try {
            while (!cancelled) {
                while (header.hasRemaining()) {
                    // End of stream and cancellation both end the loop as a normal close rather
                    // than an error.
                    if (cancelled || input.read(header) < 0) {
                        throw new ClosedChannelException();
                    }
                }
                header.flip();
                int headerValue = header.getInt();
                // Arithmetic shift: a header of 0x01000010 gives stream 1 and length 16, while a
                // top byte of 0x80 or more gives a negative stream that no consumer matches.
                int stream = headerValue >> 24;
                int length = (headerValue & 0x00FF_FFFF);
                long remoteTimestamp = header.getLong();
                header.clear();
                TimestampedByteBuffer tbb = new TimestampedByteBuffer(length);
                ByteBuffer buf = tbb.buffer();
                while (buf.hasRemaining()) {
                    if (cancelled || input.read(buf) < 0) {
                        throw new ClosedChannelException();
                    }
                }
                buf.flip();
                tbb.setRemoteTimestamp(remoteTimestamp);
                tbb.setLocalTimestamp(System.currentTimeMillis());
                ReceiverConsumer consumer = streamConsumer(stream);
                if (consumer != null) {
                    // Counts the 12 header bytes plus the payload; stream is 0 to 3 here because
                    // only those streams have consumers.
                    counters.add(COUNTERS[stream], header.capacity() + buf.remaining());
                    consumer.consume(tbb);
                } else {
                    master.invalidStream(stream, tbb);
                }
            }
        } catch (ClosedChannelException e) {
            // Reached on end of stream, on cancellation, or on an interrupted read from an
            // interruptible channel, whose ClosedByInterruptException is a subclass.
            master.closing();
        } catch (Exception e) {
            master.closeWithException(e);
        }
    }

    private ReceiverConsumer streamConsumer(int stream) {
        switch (stream) {
            case 0:
                return control;

            case 1:
                return realtimeData;

            case 2:
                return resentData;

            case 3:
                return remoteControl;

            default:
                return null;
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
