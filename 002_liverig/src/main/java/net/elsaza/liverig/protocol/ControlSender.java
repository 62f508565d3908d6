/*
 * Builds control messages as one command byte followed by a body, then flips each one, marks it
 * push, and passes it to output. Bodies are either fixed-size binary fields or, for hellos, UTF-8
 * text lines in the "key value" form that ControlReceiver parses. Only the close message also sets
 * the close flag.
 */
package net.elsaza.liverig.protocol;

import com.google.common.annotations.VisibleForTesting;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import static net.elsaza.liverig.protocol.Commands.*;
import static net.elsaza.liverig.protocol.SequenceNumber.INVALID;

class ControlSender {
    private final SenderConsumer output;

    public ControlSender(SenderConsumer output) {
        this.output = output;
    }

    /**
     * The capacity is the command byte plus the body, so callers must pass the exact body size. An
     * ACK, for example, uses 1 + 12 = 13 bytes.
     */
    private static PushableByteBuffer allocate(byte command, int length) {
        PushableByteBuffer pbb = new PushableByteBuffer(1 + length);
        pbb.buffer().put(command);
        return pbb;
    }

    /**
     * Flipping makes the buffer readable from the command byte up to the last byte written.
     */
    private void finish(PushableByteBuffer pbb) {
        pbb.buffer().flip();
        pbb.setPush(true);
        output.consume(pbb);
    }

    public void sendSourceHello(Parameters parameters) {
        byte[] hello = buildSourceHello(parameters);
        PushableByteBuffer pbb = allocate(SOURCE_HELLO_COMMAND, hello.length);
        ByteBuffer buffer = pbb.buffer();
        buffer.put(hello);
        finish(pbb);
    }

    public void sendSinkHello(Parameters parameters) {
        byte[] hello = buildSinkHello(parameters);
        PushableByteBuffer pbb = allocate(SINK_HELLO_COMMAND, hello.length);
        ByteBuffer buffer = pbb.buffer();
        buffer.put(hello);
        finish(pbb);
    }

    public void sendAck(SequenceNumber sequenceNumber) {
        PushableByteBuffer pbb = allocate(ACK_COMMAND, 12);
        ByteBuffer buffer = pbb.buffer();
        sequenceNumber.toByteBuffer(buffer);
        finish(pbb);
    }

    public void sendResendRequest(SequenceNumberRange range) {
        PushableByteBuffer pbb = allocate(RESEND_REQUEST_COMMAND, 24);
        ByteBuffer buffer = pbb.buffer();
        range.toByteBuffer(buffer);
        finish(pbb);
    }

    public void sendEchoRequest(byte[] payload) {
        PushableByteBuffer pbb = allocate(ECHO_REQUEST_COMMAND, payload.length);
        ByteBuffer buffer = pbb.buffer();
        buffer.put(payload);
        finish(pbb);
    }

    public void sendEchoResponse(Timestamp timestamp, ByteBuffer payload) {
        // The payload's remaining count is taken before put consumes it, so the body is the
        // 16-byte timestamp plus exactly the echoed bytes.
        PushableByteBuffer pbb = allocate(ECHO_RESPONSE_COMMAND, 16 + payload.remaining());
        ByteBuffer buffer = pbb.buffer();
        timestamp.toByteBuffer(buffer);
        buffer.put(payload);
        finish(pbb);
    }

    public void sendClose(byte[] message) {
        PushableByteBuffer pbb = allocate(CLOSE_COMMAND, message.length);
        ByteBuffer buffer = pbb.buffer();
        buffer.put(message);
        pbb.setClose(true);
        finish(pbb);
    }

    public void sendResentLast(SequenceNumberRange range, SequenceNumber last) {
        // Null cannot be encoded, so INVALID stands in on the wire and ControlReceiver maps it
        // back to null.
        if (last == null)
            last = INVALID;
        // 36 bytes is the 24-byte range, as in sendResendRequest, plus the 12-byte sequence
        // number, as in sendAck.
        PushableByteBuffer pbb = allocate(RESENT_LAST_COMMAND, 36);
        ByteBuffer buffer = pbb.buffer();
        range.toByteBuffer(buffer);
        last.toByteBuffer(buffer);
        finish(pbb);
    }

    private static byte[] buildSourceHello(Parameters parameters) {
        StringBuilder hello = new StringBuilder();
        appendToStringBuilder(hello, "protocol", PROTOCOL_VERSION);
        appendToStringBuilder(hello, "version", parameters.version);
        appendToStringBuilder(hello, "username", parameters.username);
        appendToStringBuilder(hello, "password", parameters.password);
        appendToStringBuilder(hello, "epoch", String.valueOf(parameters.epoch));
        // The source always lists "null", which the sink requires. The sink replies with one
        // chosen mode, as in buildSinkHello.
        appendToStringBuilder(hello, "compression", parameters.zlib ? "zlib,null" : "null");
        appendToStringBuilder(hello, "primary", String.valueOf(parameters.primary));
        return hello.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] buildSinkHello(Parameters parameters) {
        StringBuilder hello = new StringBuilder();
        appendToStringBuilder(hello, "protocol", PROTOCOL_VERSION);
        appendToStringBuilder(hello, "version", parameters.version);
        appendToStringBuilder(hello, "compression", parameters.zlib ? "zlib" : "null");
        return hello.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The parser splits at the first space and reads one line per entry, so the key comes first
     * and each entry ends with a newline.
     */
    private static void appendToStringBuilder(StringBuilder builder, String key, String value) {
        builder.append(key);
        builder.append(' ');
        builder.append(value);
        builder.append('\n');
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
