/*
 * Assembles the receive side: a Demultiplexer reads the channel and routes each stream to its
 * consumer. Each data or remote-control stream gets a Queuer that runs an optional Inflater, an
 * Aligner and a parser on the process executor. The control consumer exists from construction,
 * while data and remote-control consumers exist only after their open methods are called.
 */
package net.elsaza.liverig.protocol;

import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.ExecutorService;

import net.elsaza.liverig.plugin.guava.annotations.VisibleForTesting;

class ReceiverPipeline {

    private volatile Queuer realtimeDataQueuer;
    private volatile Queuer resentDataQueuer;
    private volatile Queuer remoteControlQueuer;
    private DataReceiver realtimeDataReceiver;
    private DataReceiver resentDataReceiver;
    private final RemoteControlReceiver remoteControlReceiver;
    private final Demultiplexer demux;
    private final ProtocolController master;
    private final ExecutorService queuerExecutor;

    public ReceiverPipeline(ReadableByteChannel input, ProtocolController master, Components components, RemoteControlReceiver remoteControlReceiver, ReceiverConsumer control) {
        this.master = master;
        queuerExecutor = components.getExecutorServiceFor(Components.ExecutorServiceRole.PROCESS);
        this.remoteControlReceiver = remoteControlReceiver;
        // The Demultiplexer starts reading as soon as it is built, so frames on data or
        // remote-control streams that arrive before the open methods run go to
        // master.invalidStream.
        demux = new Demultiplexer(input, master, components.getExecutorServiceFor(Components.ExecutorServiceRole.READ), control);
    }

    public void openDataPipeline() {
        // Reads the receiver fields at this point, so setDataReceivers must come first; a later
        // call does not reach queuers that are already built.
        realtimeDataQueuer = new Queuer(dataConsumerPipeline(realtimeDataReceiver), master, queuerExecutor);
        resentDataQueuer = new Queuer(dataConsumerPipeline(resentDataReceiver), master, queuerExecutor);
        demux.setDataConsumers(realtimeDataQueuer, resentDataQueuer);
    }

    void openRemoteControlPipeline() {
        remoteControlQueuer = new Queuer(remoteControlConsumerPipeline(remoteControlReceiver), master, queuerExecutor);
        demux.setRemoteControlConsumer(remoteControlQueuer);
    }

    private ReceiverConsumer dataConsumerPipeline(DataReceiver dataReceiver) {
        return commonConsumerPipeline(new Parser(dataReceiver, master));
    }

    private ReceiverConsumer remoteControlConsumerPipeline(RemoteControlReceiver remoteControlReceiver) {
        return commonConsumerPipeline(new RemoteControlParser(remoteControlReceiver, master));
    }

    private ReceiverConsumer commonConsumerPipeline(ReceiverConsumer consumer) {
        consumer = new Aligner(consumer);
        // The result nests Inflater around Aligner around the parser, so with zlib on the Inflater
        // is the first to see each buffer.
        if (master.parameters().zlib) consumer = new Inflater(consumer, master.counters());
        return consumer;
    }

    void interrupt() {
        demux.interrupt();
        // Queuers are null until their open method has run.
        if (realtimeDataQueuer != null) realtimeDataQueuer.interrupt();
        if (resentDataQueuer != null) resentDataQueuer.interrupt();
        if (remoteControlQueuer != null) remoteControlQueuer.interrupt();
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
