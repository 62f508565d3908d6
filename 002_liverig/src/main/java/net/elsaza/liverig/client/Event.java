/*
 * Holds one event: its sequence number, metadata bytes, payload bytes and whether it came from an
 * internal source. The arrays are stored and returned as given without copying, so changing them
 * changes the event. Equality compares array contents rather than array identity.
 */
package net.elsaza.liverig.client;

import java.util.Arrays;
import java.util.Objects;

import net.elsaza.liverig.protocol.SequenceNumber;

public class Event {
    private final SequenceNumber sequenceNumber;
    private final byte[] metadata;
    private final byte[] data;
    private final boolean internal;

    public Event(SequenceNumber sequenceNumber, byte[] metadata, byte[] data, boolean internal) {
        this.sequenceNumber = sequenceNumber;
        this.metadata = metadata;
        this.data = data;
        this.internal = internal;
    }

    public SequenceNumber sequenceNumber() {
        return sequenceNumber;
    }

    public byte[] metadata() {
        return metadata;
    }

    public byte[] data() {
        return data;
    }

    public boolean internal() {
        return internal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Event event = (Event) o;
        // Arrays are compared by content here, matching hashCode.
        return internal == event.internal &&
                Objects.equals(sequenceNumber, event.sequenceNumber) &&
                Arrays.equals(metadata, event.metadata) &&
                Arrays.equals(data, event.data);
    }

    @Override
    public int hashCode() {
        // Uses Arrays.hashCode of each array, so events with equal contents hash equally, as
        // equals requires.
        return Objects.hash(sequenceNumber, Arrays.hashCode(metadata), Arrays.hashCode(data), internal);
    }
}
