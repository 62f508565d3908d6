/*
 * Turns a storage query into an iterator over groups of events that share an index value. Only
 * runs of adjacent events are merged, so equal index values separated by a different one end up in
 * separate groups. The look-ahead event read while closing one group is kept as the start of the
 * next.
 */
package net.elsaza.liverig.plugin.wells.dataset;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.live.Event;
import net.elsaza.live.EventIterator;
import net.elsaza.live.MainStorageProvider;
import net.elsaza.live.StorageQuery;
import net.elsaza.live.StorageQueryOptions;
import net.elsaza.liverig.plugin.wells.utils.CloseableIterator;

import org.jetbrains.annotations.NotNull;

public class DatasetIteratorFactory {
    private MainStorageProvider mainStorage;

    public DatasetIteratorFactory(MainStorageProvider mainStorage) {
        this.mainStorage = mainStorage;
    }

    /**
     * Iterates the query results in groups of consecutive events sharing the same index value.
     */
    @NotNull
    public CloseableIterator<List<Event>> get(StorageQuery query, String indexMnemonic) throws Exception {
        // The storage cursor is opened here, not on first use; callers must close the returned
        // iterator to release it.
        EventIterator it = mainStorage.query(query, 0L, Long.MAX_VALUE - 1, new StorageQueryOptions());
        return new CloseableIterator<List<Event>>() {

            @Override
            public void close() {
                it.close();
            }

            // started marks that the cursor has been advanced once; nextEvent holds the first
            // event of the next group, or null when none is pending.
            private boolean started = false;
            private Event nextEvent = null;

            @Override
            public boolean hasNext() {
                if (nextEvent != null) {
                    return true;
                }
                if (started) {
                    return false;
                }
                return start();
            }

            private boolean start() {
                started = true;
                boolean next = it.moveNext();
                if (next) {
                    nextEvent = it.current();
                    return true;
                }
                return false;
            }

            @Override
            public List<Event> next() {
                if (!started) {
                    start();
                }
                // For index values 1, 1, 2: the first call returns both 1 events and leaves the 2
                // event pending; the second returns it alone; hasNext is then false. Past the end
                // an empty list is returned rather than an exception.
                List<Event> events = new ArrayList<>();
                if (nextEvent == null) {
                    return events;
                }
                Object indexValue = nextEvent.get(indexMnemonic);
                events.add(nextEvent);
                nextEvent = null;
                while (it.moveNext()) {
                    nextEvent = it.current();
                    // The first differing event ends this group and stays in nextEvent for the
                    // next call.
                    if (!indexValue.equals(nextEvent.get(indexMnemonic))) {
                        return events;
                    }
                    events.add(nextEvent);
                    nextEvent = null;
                }
                return events;
            }
        };
    }
}
