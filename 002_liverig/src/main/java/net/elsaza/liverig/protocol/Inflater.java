/*
 * Decompresses the incoming stream with one long-lived zlib inflater and forwards the output in
 * chunks of at most 4096 bytes. Each chunk keeps the input's timestamp, and bytes are counted both
 * before and after decompression.
 */
package net.elsaza.liverig.protocol;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;

class Inflater implements ReceiverConsumer {
    private static final int BUFFER_LENGTH = 4096;

    private final ReceiverConsumer output;
    private final java.util.zip.Inflater inflater;
    private final Counters counters;

    public Inflater(ReceiverConsumer output, Counters counters) {
        this.output = output;
        this.inflater = new java.util.zip.Inflater();
        this.counters = counters;
    }

    @Override
    public synchronized void consume(TimestampedByteBuffer inTBB) throws ProtocolException {
        ByteBuffer inBuf = inTBB.buffer();
        counters.add(Counters.Counter.RECEIVED_BYTES_COMPRESSED, inBuf.remaining());
        inflater.setInput(inBuf.array(), inBuf.arrayOffset() + inBuf.position(), inBuf.remaining());
        do {
            TimestampedByteBuffer outTBB = new TimestampedByteBuffer(BUFFER_LENGTH);
            ByteBuffer outBuf = outTBB.buffer();
            try {
                int length = inflater.inflate(outBuf.array(), outBuf.arrayOffset() + outBuf.position(), outBuf.remaining());
                outBuf.limit(outBuf.position() + length);
            } catch (DataFormatException e) {
                // Corrupt input becomes a ProtocolException, aborting the rest of this buffer.
                throw new ProtocolException(e);
            }
            if (outBuf.hasRemaining()) {
                counters.add(Counters.Counter.RECEIVED_BYTES_UNCOMPRESSED, outBuf.remaining());
                outTBB.setTimestamp(inTBB.timestamp());
                output.consume(outTBB);
            } else if (inflater.needsDictionary()){
                throw new ProtocolException("preset dictionary not supported");
            }
        } while (!inflater.needsInput());
    }

    ReceiverConsumer receiverConsumer() {
        return output;
    }
}
