/*
 * Encodes each remote-control message as a command byte followed by RemoteControlData and passes
 * it to the throttled send chain that SenderPipeline builds.
 */
package net.elsaza.liverig.protocol;

import java.nio.ByteBuffer;

class RemoteControlSender extends BaseSender {
    RemoteControlSender(SenderConsumer output) {
        super(output);
    }

    private void sendData(byte command, RemoteControlData data, boolean push) {
        // 1 + size() is exactly the encoded length; for example, one 3-byte argument needs 1 + 3 +
        // 7 = 11 bytes.
        final PushableByteBuffer pbb = allocate(1 + data.size());
        final ByteBuffer buffer = pbb.buffer();
        buffer.put(command);
        data.toByteBuffer(buffer);
        finish(pbb, push);
    }

    void sendRequest(RemoteControlData data, boolean push) {
        sendData(RemoteControlCommands.REMOTE_CONTROL_REQUEST, data, push);
    }

    void sendSuccess(RemoteControlData data, boolean push) {
        sendData(RemoteControlCommands.REMOTE_CONTROL_SUCCESS, data, push);
    }

    void sendFailure(short tag, byte[] message, boolean push) {
        sendData(RemoteControlCommands.REMOTE_CONTROL_FAILURE,
                new RemoteControlData(tag, new byte[][]{message}),
                push);
    }

    void sendCanceled(short tag, boolean push) {
        // Sends the failure command with the tag and no arguments, so the peer receives it through
        // failureReceived with an empty argument array.
        sendData(RemoteControlCommands.REMOTE_CONTROL_FAILURE,
                new RemoteControlData(tag, new byte[][]{}),
                push);
    }

    void sendCancel(short tag, boolean push) {
        sendData(RemoteControlCommands.REMOTE_CONTROL_CANCEL,
                new RemoteControlData(tag, new byte[][]{}),
                push);
    }
}
