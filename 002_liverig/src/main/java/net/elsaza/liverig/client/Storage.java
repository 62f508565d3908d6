/*
 * Stores events and replays them through a callback, which may throw CancelRetrieve to stop the
 * replay. mayForget takes a sequence number up to which events may be dropped, and the two usage
 * counters report events and bytes held.
 */
package net.elsaza.liverig.client;

import java.io.IOException;

import net.elsaza.liverig.protocol.SequenceNumber;
import net.elsaza.liverig.protocol.SequenceNumberRange;

public interface Storage {
    void store(Event event);
    void retrieveRange(SequenceNumberRange dontWantRange, EventCallback eventCallback) throws CancelRetrieve, IOException;
    void mayForget(SequenceNumber forgetUpToSequenceNumber);
    long storageUsedEvents();
    long storageUsedBytes();

    interface EventCallback {
        void event(Event evt) throws CancelRetrieve;
    }

    class CancelRetrieve extends Exception {
    }
}
