/*
 * Splits each received data frame into sequence number, metadata and data, the layout DataSender
 * writes, and passes them on; malformed frames go to the controller instead.
 */
package net.elsaza.liverig.protocol;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class Parser implements ReceiverConsumer {
    private final DataReceiver output;
    private final ProtocolController master;

    public Parser(DataReceiver output, ProtocolController master) {
        this.output = output;
        this.master = master;
    }

    @Override
    public void consume(TimestampedByteBuffer tbb) {
        ByteBuffer buffer = tbb.buffer();
        SequenceNumber sequenceNumber;
        ByteBuffer metadata;
        ByteBuffer data;
        try {
            sequenceNumber = SequenceNumber.fromByteBuffer(buffer);
            int length = buffer.getInt();
            // Both views share the frame's bytes; a negative or oversized length makes limit or
            // position throw IllegalArgumentException, so the frame is reported and dropped.
            metadata = buffer.duplicate().limit(buffer.position() + length);
            data = buffer.duplicate().position(buffer.position() + length);
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            master.invalidData(e, tbb);
            return;
        }

        output.dataReceived(tbb.timestamp(), sequenceNumber, metadata.slice(), data.slice());
    }
}
