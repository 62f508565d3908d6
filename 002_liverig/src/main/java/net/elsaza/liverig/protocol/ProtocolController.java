package net.elsaza.liverig.protocol;

import java.util.concurrent.BlockingQueue;

//
// Master interface passed around to different modules. Allow to share
// parameters and other methods.
//
interface ProtocolController
{
    // Role of the node in the network, source or sink.
    @SuppressWarnings("unused")
    enum Mode { SOURCE, SINK }

    /**
     * Fixed for the life of the connection.
     */
    Mode mode();

    Parameters parameters();

    Counters counters();

    // Queue allocation,
    BlockingQueue<PushableByteBuffer> newPushableByteBufferQueue();

    BlockingQueue<TimestampedByteBuffer> newTimestampedByteBufferQueue();

    /**
     * Called once the hello exchange finishes.
     */
    void openDataPipeline();

    void closeReceived(String message);

    void invalidStream(int stream, TimestampedByteBuffer tbb);

    void invalidCommand(byte command, TimestampedByteBuffer tbb);

    void invalidData(Exception e, TimestampedByteBuffer tbb);

    void accessDenied(AccessDenied e);

    void closing();

    /**
     * Null means a normal close; it may be called many times.
     */
    void closeWithException(Exception e);
}
