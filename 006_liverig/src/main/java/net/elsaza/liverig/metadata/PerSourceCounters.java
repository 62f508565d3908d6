/*
 * Accumulates per-source event and byte totals, split into metadata, data, realtime and resent
 * counts. copy returns an independent snapshot of all seven counters.
 */
package net.elsaza.liverig.metadata;

public class PerSourceCounters extends JsonSerialized{
    /**
     * Primitive longs start at zero and are never null, so toMap always includes all seven
     * counters.
     */
    public long events;
    public long metadataBytes;
    public long dataBytes;
    public long realtimeEvents;
    public long resentEvents;
    public long realtimeBytes;
    public long resentBytes;

    public PerSourceCounters copy() {
        PerSourceCounters copy = new PerSourceCounters();
        copy.events = events;
        copy.metadataBytes = metadataBytes;
        copy.dataBytes = dataBytes;
        copy.realtimeEvents = realtimeEvents;
        copy.resentEvents = resentEvents;
        copy.realtimeBytes = realtimeBytes;
        copy.resentBytes = resentBytes;
        return copy;
    }
}
