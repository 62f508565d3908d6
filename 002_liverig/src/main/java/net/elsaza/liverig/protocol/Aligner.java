/*
 * Reassembles length-prefixed frames from input chunks that may split or join frames anywhere.
 * Each frame is a 4-byte length followed by that many payload bytes. The header buffer and tbb
 * keep a partly read frame across calls. Each complete payload goes to output with the remote
 * timestamp of the chunk where its header began and the local timestamp of the chunk where it
 * finished.
 */
package net.elsaza.liverig.protocol;

import java.nio.ByteBuffer;

class Aligner implements ReceiverConsumer {
    private final ReceiverConsumer output;
    private final ByteBuffer header;
    private long remoteTimestamp;
    private TimestampedByteBuffer tbb; // null to read header, non-null to read payload

    public Aligner(ReceiverConsumer output) {
        this.output = output;
        this.header = ByteBuffer.allocate(4);
    }

    @Override
    public void consume(TimestampedByteBuffer inTBB) throws ProtocolException {
        ByteBuffer inBuf = inTBB.buffer();
        while (inBuf.hasRemaining()) {
            if (tbb == null) {
                // An empty header marks the start of a new frame, so a header split over two
                // chunks keeps the first chunk's remote timestamp.
                if (header.position() == 0)
                    remoteTimestamp = inTBB.getRemoteTimestamp();
                Util.byteBufferCopyAvailable(inBuf, header);
                if (!header.hasRemaining()) {
                    header.flip();
                    // ByteBuffer reads big-endian by default, so header bytes 00 00 01 00 give a
                    // length of 256.
                    int length = header.getInt();
                    try {
                        tbb = new TimestampedByteBuffer(length);
                    } catch (IllegalArgumentException e) {
                        throw new ProtocolException("Invalid data length", e);
                    }
                }
            }
            // This is not an else branch, so payload bytes that follow the header in the same
            // chunk are copied in the same pass.
            if (tbb != null) {
                ByteBuffer outBuf = tbb.buffer();
                Util.byteBufferCopyAvailable(inBuf, outBuf);
                if (!outBuf.hasRemaining()) {
                    outBuf.flip();
                    tbb.setRemoteTimestamp(remoteTimestamp);
                    tbb.setLocalTimestamp(inTBB.getLocalTimestamp());
                    // State is reset before handing the frame on, so the next header starts clean
                    // even if output throws or calls back in.
                    TimestampedByteBuffer tmp = tbb;
                    tbb = null;
                    header.clear();
                    output.consume(tmp);
                }
            }
        }
    }

    ReceiverConsumer receiverConsumer() {
        return output;
    }
}
