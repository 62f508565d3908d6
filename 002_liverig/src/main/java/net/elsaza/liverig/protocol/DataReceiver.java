/*
 * Receives each parsed frame; Parser passes metadata and data as zero-based slices.
 */
package net.elsaza.liverig.protocol;

import java.nio.ByteBuffer;

public interface DataReceiver {
    void dataReceived(Timestamp timestamp, SequenceNumber sequenceNumber, ByteBuffer metadata, ByteBuffer data);
}
