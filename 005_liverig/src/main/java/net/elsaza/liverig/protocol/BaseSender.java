/*
 * Builds length-prefixed frames: allocate writes the payload length first, callers fill the
 * payload, and finish flips the buffer and hands it on.
 */
package net.elsaza.liverig.protocol;

import net.elsaza.liverig.plugin.guava.annotations.VisibleForTesting;

class BaseSender {

    private final SenderConsumer output;

    BaseSender(SenderConsumer output) {
        this.output = output;
    }

    static PushableByteBuffer allocate(int length) {
        // A negative length is what an int sum that wrapped past its maximum yields.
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

    @VisibleForTesting
    SenderConsumer senderConsumer() {
        return output;
    }

}
