package net.elsaza.liverig.protocol;

import java.nio.ByteBuffer;

/**
 * One received frame with the remote timestamp it was sent with and the local time it arrived.
 */
class TimestampedByteBuffer
{
    private final ByteBuffer buffer;
    private long remoteTimestamp;
    private long localTimestamp;

    /**
     * @throws IllegalArgumentException if the capacity is negative
     */
    public TimestampedByteBuffer(int capacity)
    {
        buffer = ByteBuffer.allocate(capacity);
    }

    public ByteBuffer buffer()
    {
        return buffer;
    }

    public long getRemoteTimestamp()
    {
        return remoteTimestamp;
    }

    public void setRemoteTimestamp(long remoteTimestamp)
    {
        this.remoteTimestamp = remoteTimestamp;
    }

    public long getLocalTimestamp()
    {
        return localTimestamp;
    }

    public void setLocalTimestamp(long localTimestamp)
    {
        this.localTimestamp = localTimestamp;
    }

    public Timestamp timestamp()
    {
        return new Timestamp(remoteTimestamp, localTimestamp);
    }

    public void setTimestamp(Timestamp timestamp)
    {
        setRemoteTimestamp(timestamp.remoteTimestamp());
        setLocalTimestamp(timestamp.localTimestamp());
    }
}
