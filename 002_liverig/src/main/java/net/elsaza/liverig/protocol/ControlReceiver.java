/*
 * Decodes one control message per call. The first byte selects the command and the rest is its
 * body, which is parsed and passed to the CommandReceiver or the controller. The helloReceived
 * flag makes a hello the required first message, accepted once, while close is allowed at any
 * time. Hello handling checks mode and credentials, then settles compression by editing the shared
 * controller parameters. It opens the data pipeline and, on the sink side, answers with its own
 * hello.
 */
package net.elsaza.liverig.protocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static net.elsaza.liverig.protocol.Commands.*;
import static net.elsaza.liverig.protocol.SequenceNumber.INVALID;
import static net.elsaza.liverig.protocol.Util.byteBufferInputStream;
import static net.elsaza.liverig.protocol.Util.byteBufferString;

class ControlReceiver implements ReceiverConsumer {
    private final ControlSender controlSender;
    private final CommandReceiver commandReceiver;
    private final ProtocolController master;
    /**
     * Starts false and becomes true only after a hello has been fully accepted.
     */
    private boolean helloReceived;

    public ControlReceiver(ControlSender controlSender,
                           ProtocolController master,
                           CommandReceiver commandReceiver) {
        this.master = master;
        this.controlSender = controlSender;
        this.commandReceiver = commandReceiver;
    }

    @Override
    public void consume(TimestampedByteBuffer tbb) throws ProtocolException {
        byte command;
        boolean isHello;
        ByteBuffer buffer = tbb.buffer();
        try {
            // Reading the code consumes the first byte, so every handler below sees the buffer
            // positioned at the body.
            command = buffer.get();
            isHello = command == SOURCE_HELLO_COMMAND || command == SINK_HELLO_COMMAND;
        } catch (BufferUnderflowException e) {
            throw new ProtocolException(e);
        }
        // Before hello only a hello passes, and after hello a hello fails. For example, an ACK
        // arriving first gives false == false and is rejected, while CLOSE is exempt in both
        // states.
        if (isHello == helloReceived && command != CLOSE_COMMAND)
            throw new ProtocolException("Protocol sequence error");
        switch (command) {
            case SOURCE_HELLO_COMMAND:
                consumeSourceHello(tbb.buffer());
                break;
            case SINK_HELLO_COMMAND:
                consumeSinkHello(tbb.buffer());
                break;
            case ACK_COMMAND:
                consumeAck(tbb.buffer());
                break;
            case RESEND_REQUEST_COMMAND:
                consumeResendRequest(tbb.buffer());
                break;
            case ECHO_REQUEST_COMMAND:
                // Echo requests are answered at once with the local receive timestamp and the
                // remaining body, and never reach commandReceiver.
                controlSender.sendEchoResponse(tbb.timestamp(), tbb.buffer());
                break;
            case ECHO_RESPONSE_COMMAND:
                consumeEchoResponse(tbb);
                break;
            case CLOSE_COMMAND:
                consumeClose(tbb.buffer());
                break;
            case RESENT_LAST_COMMAND:
                consumeResentLast(tbb.buffer());
                break;
            default:
                // Unknown codes go to the controller instead of raising a ProtocolException here.
                master.invalidCommand(command, tbb);
                break;
        }
    }

    private void consumeSourceHello(ByteBuffer buffer) throws ProtocolException {
        if (master.mode() != ProtocolController.Mode.SINK)
            throw new ProtocolException("Source hello received by source");
        Map<String, String> hello = parseHello(buffer);
        // On AccessDenied a close is sent and the method returns before helloReceived is set, so
        // later non-hello commands still fail the sequence check.
        try {
            commandReceiver.authenticate(hello.get("username"), hello.get("password"));
        } catch (AccessDenied e) {
            controlSender.sendClose("Access denied".getBytes(StandardCharsets.UTF_8));
            master.accessDenied(e);
            return;
        }
        // Compression must be settled before the pipeline opens and before sendSinkHello reports
        // the chosen mode from the same parameters.
        adjustSinkCompression(hello.get("compression"));
        master.openDataPipeline();
        helloReceived = true;
        controlSender.sendSinkHello(master.parameters());
        commandReceiver.sourceHelloReceived(hello);
    }

    private void consumeSinkHello(ByteBuffer buffer) throws ProtocolException {
        if (master.mode() != ProtocolController.Mode.SOURCE)
            throw new ProtocolException("Sink hello received by sink");
        Map<String, String> hello = parseHello(buffer);
        adjustSourceCompression(hello.get("compression"));
        master.openDataPipeline();
        helloReceived = true;
        commandReceiver.sinkHelloReceived(hello);
    }

    private void consumeAck(ByteBuffer buffer) throws ProtocolException {
        SequenceNumber sequenceNumber;
        try {
            sequenceNumber = SequenceNumber.fromByteBuffer(buffer);
        } catch (BufferUnderflowException e) {
            throw new ProtocolException(e);
        }
        commandReceiver.ackReceived(sequenceNumber);
    }

    private void consumeResendRequest(ByteBuffer buffer) throws ProtocolException {
        SequenceNumberRange range;
        try {
            range = SequenceNumberRange.fromByteBuffer(buffer);
        } catch (BufferUnderflowException e) {
            throw new ProtocolException(e);
        }
        commandReceiver.resendRequestReceived(range);
    }

    private void consumeEchoResponse(TimestampedByteBuffer tbb) throws ProtocolException {
        ByteBuffer buffer = tbb.buffer();
        Timestamp timestamp;
        try {
            timestamp = Timestamp.fromByteBuffer(buffer);
        } catch (BufferUnderflowException e) {
            throw new ProtocolException(e);
        }
        // The slice holds the bytes after the 16-byte timestamp, i.e. the payload echoed back by
        // the peer.
        commandReceiver.echoReceived(timestamp, tbb.timestamp(), buffer.slice());
    }

    private void consumeClose(ByteBuffer buffer) {
        String s = byteBufferString(buffer);
        master.closeReceived(s);
        commandReceiver.closeReceived(s);
    }

    private void consumeResentLast(ByteBuffer buffer) throws ProtocolException {
        SequenceNumberRange range;
        SequenceNumber last;
        try {
            range = SequenceNumberRange.fromByteBuffer(buffer);
            last = SequenceNumber.fromByteBuffer(buffer);
            // INVALID is how ControlSender.sendResentLast writes a null last, so it is turned back
            // into null here.
            if (INVALID.equals(last))
                last = null;
        } catch (BufferUnderflowException e) {
            throw new ProtocolException(e);
        }
        commandReceiver.resentLastReceived(range, last);
    }

    /**
     * The source offers a comma list, which must include "null" when present. Zlib stays enabled
     * only if it was offered, and unknown entries are ignored. For example, "zlib,null" leaves the
     * setting alone, "null" or a missing key turns zlib off, and "zlib" alone is rejected.
     */
    private void adjustSinkCompression(String compression) throws ProtocolException {
        boolean zlib = false;
        if (compression != null) {
            boolean hasNull = false;
            for (String method: compression.split(",")) {
                if ("null".equals(method))
                    hasNull = true;
                else if ("zlib".equals(method))
                    zlib = true;
            }
            if (!hasNull)
                throw new ProtocolException("Null compression mode missing");
        }
        if (!zlib)
            master.parameters().zlib = false;
    }

    /**
     * The sink answers with a single mode. "null" or a missing key turns zlib off, and any other
     * value than "zlib" is rejected. "zlib" is rejected as a mismatch if this side had already
     * disabled it.
     */
    private void adjustSourceCompression(String compression) throws ProtocolException {
        boolean zlib = "zlib".equals(compression);
        if (!zlib && !"null".equals(compression) && compression != null)
            throw new ProtocolException("Unknown compression mode");
        if (!zlib)
            master.parameters().zlib = false;
        else if (!master.parameters().zlib)
            throw new ProtocolException("Compression mode mismatch");
    }

    /**
     * Each line is "key value", split at the first space, so values may contain spaces. An empty
     * line, a line without a space, or a repeated key is rejected. The decoder from newDecoder()
     * reports malformed UTF-8 as an IOException, which becomes a ProtocolException. Every hello
     * must carry the exact protocol string.
     */
    private Map<String, String> parseHello(ByteBuffer buffer) throws ProtocolException {
        HashMap<String, String> hello = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(byteBufferInputStream(buffer),
                                                                              StandardCharsets.UTF_8.newDecoder()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int space = line.indexOf(' ');
                if (space < 0)
                    throw new ProtocolException("Invalid hello line");
                String key = line.substring(0, space);
                String value = line.substring(space + 1);
                if (hello.containsKey(key))
                    throw new ProtocolException("Duplicate hello line");
                hello.put(key, value);
            }
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
        if (!PROTOCOL_VERSION.equals(hello.get("protocol")))
            throw new ProtocolException("Unknown protocol version");
        return hello;
    }

    /**
     * Returns <code>true</code> if the hello command was received.
     * @return the hello command was received
     */
    public boolean isHelloReceived() {
        return helloReceived;
    }
}
