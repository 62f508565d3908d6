/*
 * A fixed-capacity heap byte buffer that travels through the sender stages with markers a later
 * stage may need: push, close, and the last resend sequence range and number. A stage that builds
 * a new buffer from an old one uses copyFlagsFrom to carry these markers over.
 */
package net.elsaza.liverig.protocol;

import java.nio.ByteBuffer;

class PushableByteBuffer
{
    private final ByteBuffer buffer; // position/limit indentify data to transfer
    private boolean push;
    private boolean close;
    private SequenceNumberRange lastResendSequenceNumberRange;
    private SequenceNumber lastResendSequenceNumber;

    public PushableByteBuffer(int capacity)
    {
        // Capacity is set at allocation and the buffer never grows.
        buffer = ByteBuffer.allocate(capacity);
    }

    public ByteBuffer buffer()
    {
        return buffer;
    }

    public boolean isPush()
    {
        return push;
    }

    public void setPush(boolean push)
    {
        this.push = push;
    }

    public boolean isClose()
    {
        return close;
    }

    public void setClose(boolean close) {
        this.close = close;
    }

    public SequenceNumberRange getLastResendSequenceNumberRange() {
        return lastResendSequenceNumberRange;
    }

    public void setLastResendSequenceNumberRange(SequenceNumberRange lastResendSequenceNumberRange) {
        this.lastResendSequenceNumberRange = lastResendSequenceNumberRange;
    }

    public SequenceNumber getLastResendSequenceNumber() {
        return lastResendSequenceNumber;
    }

    public void setLastResendSequenceNumber(SequenceNumber lastResendSequenceNumber) {
        this.lastResendSequenceNumber = lastResendSequenceNumber;
    }

    /**
     * Copies only the four marker fields, not the byte contents, and the sequence objects are
     * shared by reference.
     */
    public void copyFlagsFrom(PushableByteBuffer other)
    {
        setPush(other.isPush());
        setClose(other.isClose());
        setLastResendSequenceNumberRange(other.getLastResendSequenceNumberRange());
        setLastResendSequenceNumber(other.getLastResendSequenceNumber());
    }
}
