/*
 * Compresses the outgoing byte stream with one long-lived zlib deflater and forwards the
 * compressed chunks, each at most 4096 bytes, downstream. It counts bytes both before and after
 * compression.
 */
package net.elsaza.liverig.protocol;

import java.nio.ByteBuffer;

class Deflater implements SenderConsumer {
    private static final int BUFFER_LENGTH = 4096;

    private final SenderConsumer output;
    private final java.util.zip.Deflater deflater;
    private final Counters counters;

    public Deflater(SenderConsumer output, Counters counters) {
        this.output = output;
        this.deflater = new java.util.zip.Deflater();
        this.counters = counters;
    }

    @Override
    public synchronized void consume(PushableByteBuffer inPBB) {
        ByteBuffer inBuf = inPBB.buffer();
        counters.add(Counters.Counter.SENT_BYTES_UNCOMPRESSED, inBuf.remaining());
        deflater.setInput(inBuf.array(), inBuf.arrayOffset() + inBuf.position(), inBuf.remaining());
        int length;
        do {
            PushableByteBuffer outPBB = new PushableByteBuffer(BUFFER_LENGTH);
            ByteBuffer outBuf = outPBB.buffer();
            length = deflater.deflate(outBuf.array(), outBuf.arrayOffset() + outBuf.position(), outBuf.remaining(),
                inPBB.isPush() ? java.util.zip.Deflater.SYNC_FLUSH : java.util.zip.Deflater.NO_FLUSH);
            outBuf.limit(outBuf.position() + length);
            if (outBuf.hasRemaining()) {
                counters.add(Counters.Counter.SENT_BYTES_COMPRESSED, outBuf.remaining());
                // Flags are copied from the input buffer to every chunk, including all chunks
                // produced for the same input.
                outPBB.copyFlagsFrom(inPBB);
                output.consume(outPBB);
            }
            // A full output buffer on a flush may mean more flushed data is pending.
        } while (inPBB.isPush() && length == BUFFER_LENGTH || !deflater.needsInput());
    }

    SenderConsumer senderConsumer() {
        return output;
    }
}
