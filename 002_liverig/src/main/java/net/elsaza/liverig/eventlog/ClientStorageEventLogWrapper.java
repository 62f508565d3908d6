/*
 * Decorates a Storage so that every stored event is also appended to an EventLog, while retrieval,
 * forgetting and the usage counters pass straight to the wrapped storage. The real store runs
 * first; a logging exception is reported and swallowed, so a log failure does not fail the store.
 */
package net.elsaza.liverig.eventlog;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.elsaza.liverig.client.Event;
import net.elsaza.liverig.client.Storage;
import net.elsaza.liverig.protocol.SequenceNumber;
import net.elsaza.liverig.protocol.SequenceNumberRange;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientStorageEventLogWrapper implements Storage {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientStorageEventLogWrapper.class);

    private final Storage realStorage;
    private final EventLog eventLog;

    public ClientStorageEventLogWrapper(Storage realStorage, EventLog eventLog) {
        this.realStorage = realStorage;
        this.eventLog = eventLog;
    }

    @Override
    public void store(Event event) {
        realStorage.store(event);

        try {
            // The info field holds only the internal flag; the arrays are wrapped without copying,
            // and EventLog reads duplicates of these buffers.
            eventLog.writeLog(event.sequenceNumber(),
                    "internal=" + event.internal(),
                    ByteBuffer.wrap(event.metadata()), ByteBuffer.wrap(event.data()));
        } catch (Exception e) {
            LOGGER.error("Error writing event {} to log", event.sequenceNumber(), e);
        }
    }

    @Override
    public void retrieveRange(SequenceNumberRange dontWantRange, EventCallback eventCallback) throws CancelRetrieve, IOException {
        realStorage.retrieveRange(dontWantRange, eventCallback);
    }

    @Override
    public void mayForget(SequenceNumber forgetUpToSequenceNumber) {
        realStorage.mayForget(forgetUpToSequenceNumber);
    }

    @Override
    public long storageUsedEvents() {
        return realStorage.storageUsedEvents();
    }

    @Override
    public long storageUsedBytes() {
        return realStorage.storageUsedBytes();
    }
}
