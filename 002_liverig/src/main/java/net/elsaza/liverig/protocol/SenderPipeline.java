/*
 * Builds the send side over the output channel: a Multiplexer on the WRITE executor with one
 * consumer per stream, and sender front ends that encode messages into it. Only the control sender
 * exists at construction. The open callbacks create the data and remote-control senders, which
 * stay null until then.
 */
package net.elsaza.liverig.protocol;

import java.nio.channels.WritableByteChannel;

class SenderPipeline
{
    private final ControlSender controlSender;
    private DataSender realtimeDataSender;
    private DataSender resentDataSender;
    private RemoteControlSender remoteControlSender;

    private final Multiplexer mux;
    private final ProtocolController master;

    SenderPipeline(WritableByteChannel output,
                          ProtocolController master,
                          Components components)
    {
        this.master = master;

        // Initialize the stream multiplexer on the write executor.
        this.mux = new Multiplexer(output, master, components.getExecutorServiceFor(Components.ExecutorServiceRole.WRITE));

        controlSender = new ControlSender(mux.getControlConsumer());
    }

    /**
     * The realtime and resent senders differ only in throttling and in which per-source counter
     * method they call.
     */
    void openDataPipeline() {
        final Counters counters = master.counters();

        realtimeDataSender = dataSenderPipeline(mux.getRealtimeDataConsumer(), false,
                counters::incPerSourceRealtimeCounters);
        resentDataSender = dataSenderPipeline(mux.getResentDataConsumer(), true,
                counters::incPerSourceResentCounters);
    }

    void openRemoteControlPipeline() {
        remoteControlSender = remoteControlSenderPipeline(mux.getRemoteControlConsumer());
    }

    //
    // Establish the common data pipeline stages on the data sender pipelines.
    //
    private DataSender dataSenderPipeline(SenderConsumer consumer, boolean throttle,
                                          DataSender.IncPerSourceCounters incPerSourceCounters) {
        // Optional layers.

        // Resent pipelines are throttled.
        if (throttle) {
            // Data flows through the DataSender, then the Deflater, then the Throttle, then the
            // mux, so throttling acts on the compressed buffers.
            consumer = new Throttle(consumer, master.parameters().resendThrottleRate);
        }

        if (master.parameters().zlib) {
            consumer = new Deflater(consumer, master.counters());
        }

        // Create sender pipeline interface.
        return new DataSender(consumer, incPerSourceCounters);
    }

    private RemoteControlSender remoteControlSenderPipeline(SenderConsumer consumer) {
        // Remote control is always throttled, at its own rate.
        consumer = new Throttle(consumer, master.parameters().remoteControlThrottleRate);

        if (master.parameters().zlib) {
            consumer = new Deflater(consumer, master.counters());
        }

        // Create sender pipeline interface.
        return new RemoteControlSender(consumer);
    }

    /**
     * Only a source opens the handshake; a sink sends nothing here.
     */
    void start() {
        if(master.mode() == ProtocolController.Mode.SOURCE)
            controlSender.sendSourceHello(master.parameters());
    }

    void interrupt() {
        mux.interrupt();
    }

    ControlSender controlSender() {
        return controlSender;
    }

    DataSender realtimeDataSender()
    {
        return realtimeDataSender;
    }

    DataSender resentDataSender()
    {
        return resentDataSender;
    }

    RemoteControlSender remoteControlSender()
    {
        return remoteControlSender;
    }

}
