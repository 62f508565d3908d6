/*
 * Collects connection statistics shared by the protocol classes: fixed byte and error counters in
 * a lock-free AtomicLongArray indexed by enum ordinal, drop counts per event type, and event and
 * byte totals per source. The two maps are plain HashMaps guarded by synchronizing on the map
 * object itself. The getters return fresh copies, so callers never see the live state.
 */
package net.elsaza.liverig.protocol;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.stream.Collectors;

import net.elsaza.liverig.metadata.PerSourceCounters;

import org.jetbrains.annotations.NotNull;

public class Counters {
    public enum Counter {
        RECEIVED_BYTES_CONTROL,
        RECEIVED_BYTES_REALTIME,
        RECEIVED_BYTES_RESENT,
        RECEIVED_BYTES_REMOTE_CONTROL,

        SENT_BYTES_CONTROL,
        SENT_BYTES_REALTIME,
        SENT_BYTES_RESENT,
        SENT_BYTES_REMOTE_CONTROL,

        RECEIVED_BYTES_COMPRESSED,
        RECEIVED_BYTES_UNCOMPRESSED,
        SENT_BYTES_UNCOMPRESSED,
        SENT_BYTES_COMPRESSED,

        ERRORS
    }

    /**
     * One slot per Counter constant, so adding a constant grows the array automatically; get and
     * add never lock.
     */
    private final AtomicLongArray counters = new AtomicLongArray(Counter.class.getEnumConstants().length);
    private final Map<String, LongHolder> dropCounters = new HashMap<>();
    private final Map<String, PerSourceCounters> perSourceCounters = new HashMap<>();

    public long get(Counter counter) {
        return counters.get(counter.ordinal());
    }

    public void add(Counter counter, long value) {
        counters.getAndAdd(counter.ordinal(), value);
    }

    /**
     * Returns a snapshot copy taken under the lock; with no drops it returns the shared immutable
     * empty map, so callers must not modify the result.
     */
    public Map<String, Long> getDrops() {
        synchronized (dropCounters) {
            if (dropCounters.isEmpty()) {
                return Collections.emptyMap();
            }
            Map<String, Long> drops = new HashMap<>();
            for (Map.Entry<String, LongHolder> entry : dropCounters.entrySet()) {
                drops.put(entry.getKey(), entry.getValue().get());
            }
            return drops;
        }
    }

    /**
     * LongHolder is not thread-safe on its own; it is only read and incremented while the
     * dropCounters lock is held. The first drop of a type creates the holder at zero, then
     * increments it to 1.
     */
    public void incDrop(String eventType) {
        synchronized (dropCounters) {
            LongHolder value = dropCounters.get(eventType);
            if (value == null) {
                dropCounters.put(eventType, value = new LongHolder());
            }
            value.increment();
        }
    }

    private static final class LongHolder {
        private long value;

        public long get() {
            return value;
        }

        public void increment() {
            value++;
        }
    }

    @NotNull
    public Map<String, Map<String, Object>> getPerSourceCounters() {
        // Each source's counters are converted with toMap inside the lock, so the result is a
        // detached copy that is consistent at one moment.
        synchronized (perSourceCounters) {
            return perSourceCounters.entrySet()
                .stream()
                .collect(Collectors.toMap(
                    Map.Entry::getKey,
                    entry -> entry.getValue().toMap()
                ));
        }
    }

    // Callers must hold the perSourceCounters lock.
    @NotNull
    private PerSourceCounters perSourceCounters(@NotNull String source_name) {
        return perSourceCounters.computeIfAbsent(source_name, k -> new PerSourceCounters());
    }

    /**
     * Creates the source's entry on first use; events grows by one per call, while the byte totals
     * grow by the given amounts.
     */
    public void incPerSourceCounters(@NotNull String source_name, int metadataBytes, int dataBytes) {
        synchronized (perSourceCounters) {
            final PerSourceCounters counters = perSourceCounters(source_name);
            counters.events++;
            counters.metadataBytes += metadataBytes;
            counters.dataBytes += dataBytes;
        }
    }

    public void incPerSourceRealtimeCounters(@NotNull String source_name, int bytes) {
        synchronized (perSourceCounters) {
            final PerSourceCounters counters = perSourceCounters(source_name);
            counters.realtimeEvents++;
            counters.realtimeBytes += bytes;
        }
    }

    public void incPerSourceResentCounters(@NotNull String source_name, int bytes) {
        synchronized (perSourceCounters) {
            final PerSourceCounters counters = perSourceCounters(source_name);
            counters.resentEvents++;
            counters.resentBytes += bytes;
        }
    }
}
