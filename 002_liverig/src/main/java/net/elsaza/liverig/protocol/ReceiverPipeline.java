/*
 * At construction only the Demultiplexer exists: it reads the input on the READ executor and
 * passes control messages straight to the control consumer. The controller callbacks wire the data
 * and remote-control streams later. Each gets a Queuer on the PROCESS executor whose output chain
 * runs through an Inflater when zlib is on, then an Aligner, then the parser that calls the
 * receiver. setDataReceivers therefore has to run before openDataPipeline.
 */
package net.elsaza.liverig.protocol;

import com.google.common.annotations.VisibleForTesting;

import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.ExecutorService;

//
// Assemble source queuers, deframers, dispatchers.
//
class ReceiverPipeline {

    // Initialized later, once the user specified those to
    // protocol controller.
    private DataReceiver realtimeDataReceiver;
    private DataReceiver resentDataReceiver;
    // Initialized one shot at construction time.
    private final RemoteControlReceiver remoteControlReceiver;

    /**
     * Volatile because the open callbacks assign these on one thread while interrupt may read them
     * on another.
     */
    private volatile Queuer realtimeDataQueuer;
    private volatile Queuer resentDataQueuer;
    private volatile Queuer remoteControlQueuer;

    private final Demultiplexer demux;
    private final ProtocolController master;

    private final ExecutorService queuerExecutor;

    public ReceiverPipeline(ReadableByteChannel input,
                            ProtocolController master,
                            Components components,
                            RemoteControlReceiver remoteControlReceiver,
                            ReceiverConsumer control) {
        this.master = master;

        queuerExecutor = components.getExecutorServiceFor(Components.ExecutorServiceRole.PROCESS);

        // Remote control can be setup statically from the start.
        this.remoteControlReceiver = remoteControlReceiver;
        // Create demux.
        demux = new Demultiplexer(input,
                master,
                components.getExecutorServiceFor(Components.ExecutorServiceRole.READ),
                control);
    }

    //
    // Establish the data pipeline, triggered by the controller.
    //
    public void openDataPipeline() {
        // The receiver fields are read here, so a later setDataReceivers call does not change
        // these queuers.
        realtimeDataQueuer = new Queuer(
                dataConsumerPipeline(realtimeDataReceiver), master, queuerExecutor);
        resentDataQueuer = new Queuer(
                dataConsumerPipeline(resentDataReceiver), master, queuerExecutor);
        // Both data queuers share the PROCESS executor with the remote-control queuer.
        demux.setDataConsumers(realtimeDataQueuer, resentDataQueuer);
    }

    void openRemoteControlPipeline() {
        remoteControlQueuer = new Queuer(
                remoteControlConsumerPipeline(remoteControlReceiver),
                master,
                queuerExecutor);

        demux.setRemoteControlConsumer(remoteControlQueuer);
    }

    private ReceiverConsumer dataConsumerPipeline(DataReceiver dataReceiver) {
        ReceiverConsumer consumer;
        // Assemble data parser, should receive reassembled streams.
        consumer = new Parser(dataReceiver, master);
        // Common layers.
        consumer = commonConsumerPipeline(consumer);

        return consumer;
    }

    private ReceiverConsumer remoteControlConsumerPipeline(RemoteControlReceiver remoteControlReceiver) {
        return commonConsumerPipeline(new RemoteControlParser(remoteControlReceiver, master));
    }

    /**
     * Wrapping order is the reverse of the data flow: bytes pass through the Inflater first, then
     * the Aligner, then the given parser.
     */
    private ReceiverConsumer commonConsumerPipeline(ReceiverConsumer consumer) {
        // Alignment layer. Notice control messages never
        // go into this processing layer.
        consumer = new Aligner(consumer);
        // Optional layer
        if (master.parameters().zlib) {
            // SenderPipeline checks the same zlib flag to add a Deflater on the send side.
            consumer = new Inflater(consumer, master.counters());
        }

        return consumer;
    }

    /**
     * Each queuer is null until its open callback has run, so it is interrupted only if it exists;
     * the demux is always interrupted.
     */
    void interrupt() {
        demux.interrupt();
        if (realtimeDataQueuer != null)
            realtimeDataQueuer.interrupt();
        if (resentDataQueuer != null)
            resentDataQueuer.interrupt();
        if (remoteControlQueuer != null)
            remoteControlQueuer.interrupt();
    }

    void setDataReceivers(DataReceiver realtimeDataReceiver, DataReceiver resentDataReceiver) {
        this.realtimeDataReceiver = realtimeDataReceiver;
        this.resentDataReceiver = resentDataReceiver;
    }

    @VisibleForTesting
    Demultiplexer demultiplexer() {
        return demux;
    }
}
