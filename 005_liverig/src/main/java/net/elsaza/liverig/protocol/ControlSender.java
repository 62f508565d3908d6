/*
 * Encodes control messages as a one-byte command code followed by a body, with no length prefix,
 * and passes each one to the shared consumer flagged for push. Codes run from 0 for the source
 * hello to 7 for resent-last, and hello bodies are UTF-8 text made of key-space-value lines.
 */
package net.elsaza.liverig.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.elsaza.liverig.plugin.guava.annotations.VisibleForTesting;

class ControlSender {

    private final SenderConsumer output;

    public ControlSender(SenderConsumer output) {
        this.output = output;
    }

    private static PushableByteBuffer allocate(byte command, int length) {
        PushableByteBuffer pbb = new PushableByteBuffer(1 + length);
        pbb.buffer().put(command);
        return pbb;
    }

    /**
     * Every control message is pushed, and unlike BaseSender the caller cannot choose.
     */
    private void finish(PushableByteBuffer pbb) {
        pbb.buffer().flip();
        pbb.setPush(true);
        output.consume(pbb);
    }

    public void sendSourceHello(Parameters parameters) {
        byte[] hello = buildSourceHello(parameters);
        PushableByteBuffer pbb = allocate((byte) 0, hello.length);
        pbb.buffer().put(hello);
        finish(pbb);
    }

    public void sendSinkHello(Parameters parameters) {
        byte[] hello = buildSinkHello(parameters);
        PushableByteBuffer pbb = allocate((byte) 1, hello.length);
        pbb.buffer().put(hello);
        finish(pbb);
    }

    public void sendAck(SequenceNumber sequenceNumber) {
        // Reserves 12 bytes after the command byte for the sequence number.
        PushableByteBuffer pbb = allocate((byte) 2, 12);
        sequenceNumber.toByteBuffer(pbb.buffer());
        finish(pbb);
    }

    public void sendResendRequest(SequenceNumberRange range) {
        PushableByteBuffer pbb = allocate((byte) 3, 24);
        range.toByteBuffer(pbb.buffer());
        finish(pbb);
    }

    public void sendEchoRequest(byte[] payload) {
        PushableByteBuffer pbb = allocate((byte) 4, payload.length);
        pbb.buffer().put(payload);
        finish(pbb);
    }

    public void sendEchoResponse(Timestamp timestamp, ByteBuffer payload) {
        // The 16 bytes before the payload are for the timestamp; put(ByteBuffer) advances the
        // payload's position to its limit, so the caller's buffer is consumed.
        PushableByteBuffer pbb = allocate((byte) 5, 16 + payload.remaining());
        ByteBuffer buffer = pbb.buffer();
        timestamp.toByteBuffer(buffer);
        buffer.put(payload);
        finish(pbb);
    }

    public void sendClose(byte[] message) {
        PushableByteBuffer pbb = allocate((byte) 6, message.length);
        pbb.buffer().put(message);
        // The close flag is set before finish, so the consumer sees it on the same buffer as the
        // message.
        pbb.setClose(true);
        finish(pbb);
    }

    public void sendResentLast(SequenceNumberRange range, SequenceNumber last) {
        // A null last is sent as SequenceNumber.INVALID, so the 36-byte body is always full.
        if (last == null) {
            last = SequenceNumber.INVALID;
        }
        // 36 is the 24 bytes of a range, as in sendResendRequest, plus the 12 of a sequence
        // number, as in sendAck.
        PushableByteBuffer pbb = allocate((byte) 7, 36);
        ByteBuffer buffer = pbb.buffer();
        range.toByteBuffer(buffer);
        last.toByteBuffer(buffer);
        finish(pbb);
    }

    private static byte[] buildSourceHello(Parameters parameters) {
        StringBuilder hello = new StringBuilder();
        appendToStringBuilder(hello, "protocol", "liverig/0");
        appendToStringBuilder(hello, "version", parameters.version);
        appendToStringBuilder(hello, "username", parameters.username);
        appendToStringBuilder(hello, "password", parameters.password);
        appendToStringBuilder(hello, "epoch", String.valueOf(parameters.epoch));
        // With zlib on, the source offers both codecs in the line "compression zlib,null", while
        // the sink hello names a single choice.
        appendToStringBuilder(hello, "compression", parameters.zlib ? "zlib,null" : "null");
        appendToStringBuilder(hello, "primary", String.valueOf(parameters.primary));
        return hello.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] buildSinkHello(Parameters parameters) {
        StringBuilder hello = new StringBuilder();
        appendToStringBuilder(hello, "protocol", "liverig/0");
        appendToStringBuilder(hello, "version", parameters.version);
        appendToStringBuilder(hello, "compression", parameters.zlib ? "zlib" : "null");
        return hello.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes one line as key, a space, the value and a newline, e.g. "protocol liverig/0" followed
     * by a newline.
     */
    private static void appendToStringBuilder(StringBuilder builder, String key, String value) {
        builder.append(key);
        builder.append(' ');
        builder.append(value);
        builder.append('\n');
    }

    @VisibleForTesting
    SenderConsumer senderConsumer() {
        return output;
    }
}
