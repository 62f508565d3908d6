/*
 * A Runnable that, on each run, snapshots JVM memory, storage usage and the client's protocol
 * counters into an InternalEvent. It serializes that event to JSON and submits it through the
 * client as a realtime event. Its metadata sets both source name and kind to "__internal__", which
 * makes Client mark the event internal. The optional config map is attached unchanged to every
 * event.
 */
package net.elsaza.liverig.client;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.elsaza.liverig.metadata.InternalEvent;
import net.elsaza.liverig.metadata.Metadata;
import net.elsaza.liverig.protocol.Counters;

public class InternalEventSource implements Runnable {
    private final Client client;
    private final Map<String, ?> config;

    public InternalEventSource(Client client) {
        this(client, null);
    }
    /**
     * config may be null, which is what the one-argument constructor passes.
     */
    public InternalEventSource(Client client, Map<String, ?> config) {
        this.client = client;
        this.config = config;
    }

    @Override
    public void run() {
        // Taken before the snapshot is built, so it is no later than the capture_timestamp that
        // Client fills in.
        long start_timestamp = System.currentTimeMillis();
        client.submitEvent(metadata(start_timestamp), event().toJson().getBytes(StandardCharsets.UTF_8));
    }

    protected InternalEvent event() {
        InternalEvent event = new InternalEvent();
        Runtime runtime = Runtime.getRuntime();
        event.freeMemory = runtime.freeMemory();
        event.maxMemory = runtime.maxMemory();
        event.totalMemory = runtime.totalMemory();
        // Storage usage is computed on the calling thread; with FileSystemStorage this lists
        // directories, so the cost grows with the number of stored files.
        Storage storage = client.storage();
        event.storageUsedEvents = storage.storageUsedEvents();
        event.storageUsedBytes = storage.storageUsedBytes();
        Counters counters = client.counters();
        event.receivedBytesControl = counters.get(Counters.Counter.RECEIVED_BYTES_CONTROL);
        event.receivedBytesRealtime = counters.get(Counters.Counter.RECEIVED_BYTES_REALTIME);
        event.receivedBytesResent = counters.get(Counters.Counter.RECEIVED_BYTES_RESENT);
        event.receivedBytesRemoteControl = counters.get(Counters.Counter.RECEIVED_BYTES_REMOTE_CONTROL);
        event.sentBytesControl = counters.get(Counters.Counter.SENT_BYTES_CONTROL);
        event.sentBytesRealtime = counters.get(Counters.Counter.SENT_BYTES_REALTIME);
        event.sentBytesResent = counters.get(Counters.Counter.SENT_BYTES_RESENT);
        event.sentBytesRemoteControl = counters.get(Counters.Counter.SENT_BYTES_REMOTE_CONTROL);
        event.receivedBytesCompressed = counters.get(Counters.Counter.RECEIVED_BYTES_COMPRESSED);
        event.receivedBytesUncompressed = counters.get(Counters.Counter.RECEIVED_BYTES_UNCOMPRESSED);
        event.sentBytesUncompressed = counters.get(Counters.Counter.SENT_BYTES_UNCOMPRESSED);
        event.sentBytesCompressed = counters.get(Counters.Counter.SENT_BYTES_COMPRESSED);
        event.protocolErrors = counters.get(Counters.Counter.ERRORS);
        event.secure = client.isSecure();
        // drops is set only when at least one entry exists; otherwise the field keeps its default.
        Map<String, Long> drops = counters.getDrops();
        if (!drops.isEmpty())
            event.drops = drops;
        event.perSourceCounters = counters.getPerSourceCounters();
        event.config = config;
        return event;
    }

    /**
     * capture_timestamp is left unset so that Client stamps the current time.
     */
    protected Metadata metadata(long start_timestamp) {
        Metadata metadata = new Metadata();
        metadata.source_name = "__internal__";
        metadata.source_kind = "__internal__";
        metadata.capture_start_timestamp = start_timestamp;
        return metadata;
    }

}
