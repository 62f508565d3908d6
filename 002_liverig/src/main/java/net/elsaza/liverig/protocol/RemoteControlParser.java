/*
 * Last receive stage for remote control: it decodes the command byte and RemoteControlData from an
 * aligned buffer and calls the matching RemoteControlReceiver method with the buffer's timestamp.
 */
package net.elsaza.liverig.protocol;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class RemoteControlParser implements ReceiverConsumer {
    private final RemoteControlReceiver output;
    private final ProtocolController master;

    RemoteControlParser(RemoteControlReceiver output, ProtocolController master) {
        this.output = output;
        this.master = master;
    }

    @Override
    public void consume(TimestampedByteBuffer tbb) {
        final ByteBuffer buffer = tbb.buffer();
        final byte command;
        final RemoteControlData data;
        try {
            command = buffer.get();
            data = RemoteControlData.fromByteBuffer(buffer);
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            master.invalidData(e, tbb);
            return;
        }
        // A command byte outside the four known values leads to no call.
        switch (command) {
            case RemoteControlCommands.REMOTE_CONTROL_REQUEST:
                output.requestReceived(tbb.timestamp(), data);
                break;
            case RemoteControlCommands.REMOTE_CONTROL_SUCCESS:
                output.successReceived(tbb.timestamp(), data);
                break;
            case RemoteControlCommands.REMOTE_CONTROL_FAILURE:
                output.failureReceived(tbb.timestamp(), data);
                break;
            case RemoteControlCommands.REMOTE_CONTROL_CANCEL:
                output.cancelReceived(tbb.timestamp(), data);
                break;
        }
    }
}
