/*
 * Frames outgoing data behind a 4-byte length prefix. Callers allocate, write exactly length
 * payload bytes, then call finish, which flips the buffer and passes it on with the chosen push
 * flag.
 */
package net.elsaza.liverig.protocol;

import com.google.common.annotations.VisibleForTesting;

class BaseSender {
    private final SenderConsumer output;

    BaseSender(SenderConsumer output) {
        this.output = output;
    }

    static PushableByteBuffer allocate(int length) {
        // A negative length here means the caller's int length computation overflowed.
        Util.checkArgument(length >= 0, "Protocol data length overflow");
        PushableByteBuffer pbb = new PushableByteBuffer(4 + length);
        pbb.buffer().putInt(length);
        return pbb;
    }

    void finish(PushableByteBuffer pbb, boolean push) {
        pbb.buffer().flip();
        pbb.setPush(push);
        output.consume(pbb);
    }

    /**
     * Useful for unit testing.
     * @return the output consumer
     */
    @VisibleForTesting
    SenderConsumer senderConsumer() {
        return output;
    }
}
