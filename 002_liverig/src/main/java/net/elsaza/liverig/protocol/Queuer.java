/*
 * Separates the reading thread from processing: consume puts each buffer into a queue supplied by
 * the controller, and the queue task passes it to the output stage on the executor.
 */
package net.elsaza.liverig.protocol;

import java.util.concurrent.ExecutorService;

//
// Receiver fan-in. Collects messages buffers from different asynchronous
// reader threads and forward them to the protocol processing threads
// to preserve ordering.
//
class Queuer extends BlockingQueueProcessingTask<TimestampedByteBuffer>
        implements ReceiverConsumer
{
    private final ReceiverConsumer output;
    private final ProtocolController master;

    public Queuer(ReceiverConsumer output, ProtocolController master, ExecutorService executor) {
        super(master.newTimestampedByteBufferQueue(), executor);
        this.output = output;
        this.master = master;
    }

    @Override
    public void consume(TimestampedByteBuffer tbb) {
        try {
            put(tbb);
        } catch (InterruptedException e) {
            // If the wait for queue space is interrupted, the buffer is dropped and the interrupt
            // status is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void process(TimestampedByteBuffer tbb) {
        try {
            output.consume(tbb);
        } catch (Exception e) {
            // Any failure in a later stage, including ProtocolException, closes the whole protocol
            // instead of skipping the buffer.
            master.closeWithException(e);
        }
    }

    public void interrupt() {
        cancel(true);
    }

    ReceiverConsumer receiverConsumer()
    {
        return output;
    }

}
