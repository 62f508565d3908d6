/*
 * Serializes several outgoing streams onto one channel in the same 12-byte-header framing the
 * Demultiplexer reads. Each stream has its own blocking queue fed through a SenderConsumer. Every
 * process() call picks the highest-priority queue with pending data and writes one frame from its
 * current element. Large non-control elements are written as 4096-byte fragments, so a waiting
 * control message can go out between fragments.
 */
package net.elsaza.liverig.protocol;

import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.WritableByteChannel;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;

class Multiplexer extends QueueProcessingTask {
    private static final int MAX_STREAM_FRAGMENT_LENGTH = 4096;
    private static final Counters.Counter[] COUNTERS = new Counters.Counter[]{
        Counters.Counter.SENT_BYTES_CONTROL,
        Counters.Counter.SENT_BYTES_REALTIME,
        Counters.Counter.SENT_BYTES_RESENT,
        Counters.Counter.SENT_BYTES_REMOTE_CONTROL
    };

    private final WritableByteChannel output;
    private final ProtocolController master;
    private final Counters counters;

    /**
     * Indexed by stream number; slots stay null for streams absent in the current mode.
     */
    private final Queue[] queues = new Queue[4];

    private static final int[] SOURCE_STREAMS = {0, 1, 2, 3};
    private static final int[] SINK_STREAMS = {0, 3};
    /**
     * Control first, then realtime, then remote control, with resent data last.
     */
    private static final int[] PRIORITY = {0, 1, 3, 2};

    Multiplexer(WritableByteChannel output, ProtocolController master, ExecutorService executor) {
        super(executor);
        this.output = output;
        this.master = master;
        this.counters = master.counters();

        // A source has all four streams, but a sink has only control and remote control, so asking
        // a sink for a data consumer throws from requireNonNull.
        for (int stream : (master.mode() == ProtocolController.Mode.SOURCE ? SOURCE_STREAMS : SINK_STREAMS))
            queues[stream] = new Queue(stream);
    }

    private SenderConsumer getConsumer(int stream) {
        return Objects.requireNonNull(queues[stream]).consumer();
    }

    SenderConsumer getControlConsumer() {
        return getConsumer(0);
    }

    SenderConsumer getRealtimeDataConsumer() {
        return getConsumer(1);
    }

    SenderConsumer getResentDataConsumer() {
        return getConsumer(2);
    }

    SenderConsumer getRemoteControlConsumer() {
        return getConsumer(3);
    }

    void interrupt() {
        cancel(true);
    }

    private void process(int stream, PushableByteBuffer pbb, Counters.Counter counter) {
        try {
            ByteBuffer inBuf = pbb.buffer();
            int length = inBuf.remaining();
            // Non-control streams are sent in fragments so that other streams can interleave.
            if (stream != 0 && length > MAX_STREAM_FRAGMENT_LENGTH) {
                length = MAX_STREAM_FRAGMENT_LENGTH;
            }
            // The length must fit the header's 24 bits; only an oversized control element can fail
            // here, and it closes the connection with an exception.
            if (length < 0 || length > 0xFF_FFFF) {
                throw new ProtocolException("Invalid data length");
            }
            // outBuf has room for exactly length payload bytes, so at most one fragment is taken
            // and the rest stays in inBuf for later calls; e.g. a 10000-byte realtime element goes
            // out as 4096, 4096 and 1808.
            ByteBuffer outBuf = ByteBuffer.allocate(4 + 8 + length);
            int headerValue = (stream << 24) | length;
            outBuf.putInt(headerValue);
            outBuf.putLong(System.currentTimeMillis());
            Util.byteBufferCopyAvailable(inBuf, outBuf);
            outBuf.flip();
            counters.add(counter, outBuf.remaining());
            output.write(outBuf);
            if (pbb.isClose()) {
                master.closing();
            }
        } catch (ClosedChannelException e) {
            master.closing();
        } catch (Exception e) {
            master.closeWithException(e);
        }
    }

    /**
     * poll() first retires a finished element, so the scan never returns a queue whose data is all
     * written.
     */
    private Queue activeQueue() {
        for (int stream : PRIORITY) {
            Queue queue = queues[stream];
            if (queue != null) {
                queue.poll();
                if (queue.currentElement() != null) {
                    return queue;
                }
            }
        }
        return null;
    }

    @Override
    protected void clear() {
        for (Queue queue : queues) {
            if (queue != null) {
                queue.clear();
            }
        }
    }

    @Override
    protected boolean process() {
        // Returning false signals there is nothing to send right now.
        Queue queue = activeQueue();
        if (queue == null) {
            return false;
        } else {
            process(queue);
            return true;
        }
    }

    private void process(Queue queue) {
        PushableByteBuffer pbb = queue.currentElement();
        // A pending resend marker is written on the control stream before the element's own data.
        if (pbb.getLastResendSequenceNumberRange() != null) {
            // The marker goes straight to the channel on stream 0, bypassing the control queue.
            // Clearing the range afterwards keeps it from repeating on later fragments and lets
            // poll retire the element.
            new ControlSender(resentLast -> process(0, resentLast, COUNTERS[0])
            ).sendResentLast(
                    pbb.getLastResendSequenceNumberRange(),
                    pbb.getLastResendSequenceNumber()
            );
            pbb.setLastResendSequenceNumberRange(null);
            // A marker-only buffer, as from DataSender.sendResentLast, has nothing else to write.
            if (!pbb.buffer().hasRemaining()) {
                return;
            }
        }
        process(queue.stream(), pbb, queue.counter());
    }

    private class Queue {
        private final int stream;
        private final BlockingQueue<PushableByteBuffer> queue;
        private final Counters.Counter counter;

        private PushableByteBuffer currentElement;

        public Queue(int stream) {
            this.stream = stream;
            this.queue = master.newPushableByteBufferQueue();
            this.counter = COUNTERS[stream];
        }

        public int stream() {
            return stream;
        }

        public PushableByteBuffer currentElement() {
            return currentElement;
        }

        public Counters.Counter counter() {
            return counter;
        }

        private void clear() {
            queue.clear();
        }

        public SenderConsumer consumer() {
            return pbb -> {
                try {
                    // Blocks while the queue is full; if interrupted, the buffer is dropped and
                    // the interrupt status restored.
                    put(pbb);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            };
        }

        private void put(PushableByteBuffer pbb) throws InterruptedException {
            putElement(() -> queue.put(pbb));
        }

        /**
         * An element is retired only when it is fully written and its resend marker has been sent;
         * queue.poll never blocks and leaves currentElement null when the queue is empty.
         */
        public void poll() {
            if (currentElement != null
                && !currentElement.buffer().hasRemaining()
                && currentElement.getLastResendSequenceNumberRange() == null) {
                currentElement = null;
                elementTaken();
            }
            if (currentElement == null) {
                currentElement = queue.poll();
            }
        }
    }
}
