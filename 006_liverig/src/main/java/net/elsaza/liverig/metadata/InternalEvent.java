/*
 * Holds a snapshot of process-wide statistics (memory, storage use, per-channel byte counts,
 * compression totals, protocol errors, drops, per-source counters and configuration maps) and
 * converts it to and from JSON through JsonSerialized. Every field is boxed or a map, so keys
 * missing from the JSON stay null and toMap leaves them out.
 */
package net.elsaza.liverig.metadata;

import java.io.Reader;
import java.util.Map;

public class InternalEvent extends JsonSerialized {
    /**
     * Static, so neither Gson nor toMap includes it in the serialized output.
     */
    public static final String SOURCE_KIND = "__internal__";

    public Long freeMemory, totalMemory, maxMemory;
    public Long storageUsedEvents, storageUsedBytes;

    public Long receivedBytesControl;
    public Long receivedBytesRealtime;
    public Long receivedBytesResent;
    public Long receivedBytesRemoteControl;

    public Long sentBytesControl;
    public Long sentBytesRealtime;
    public Long sentBytesResent;
    public Long sentBytesRemoteControl;

    public Long receivedBytesCompressed, receivedBytesUncompressed;
    public Long sentBytesUncompressed, sentBytesCompressed;
    public Long protocolErrors;

    public Boolean secure;

    public Map<String, Long> drops;

    public Map<String,Map<String, Object>> perSourceCounters;

    public Map<String, ?> config, runningConfig, system;

    public static InternalEvent fromJson(Reader json) {
        return fromJson(json, InternalEvent.class);
    }

    public static InternalEvent fromJson(String json) {
        return fromJson(json, InternalEvent.class);
    }
}
