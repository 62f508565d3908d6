/*
 * Builds sequence-numbered events from caller metadata and payload, stores them through Storage,
 * and forwards them to whichever Connection is currently marked primary. The constructor takes a
 * fresh epoch from the state directory, and each sequence number pairs that epoch with an
 * in-memory serial, so runs sharing a state directory do not reuse numbers. Realtime and backlog
 * submissions each hold their own lock, and storage writes share a third lock. A realtime submit
 * and a backlog submit can therefore overlap, but they store one at a time. newConnection holds
 * both submit locks, so changing the primary never overlaps a send.
 */
package net.elsaza.liverig.client;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

import net.elsaza.liverig.metadata.Metadata;
import net.elsaza.liverig.protocol.Components;
import net.elsaza.liverig.protocol.Counters;
import net.elsaza.liverig.protocol.SequenceNumber;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Client {
    private static final Logger LOGGER = LoggerFactory.getLogger(Client.class);

    private final Configuration configuration;
    private final Storage storage;
    private final Components components;
    private final RemoteControlHandler remoteControlHandler;
    private final Counters counters = new Counters();
    /**
     * Read once in the constructor and handed to every Connection this client creates.
     */
    private final int epoch;
    /**
     * Shared by replayEvent and storeEvent; getAndIncrement gives each event a distinct serial
     * within the epoch, starting at 0.
     */
    private final AtomicLong serial = new AtomicLong();
    /**
     * realtimeLock covers realtime submits and replays, and backlogLock covers backlog submits.
     * storageLock serializes serial assignment together with the storage write, so stored events
     * get serials in storing order.
     */
    private final Lock realtimeLock = new ReentrantLock();
    private final Lock backlogLock = new ReentrantLock();
    private final Lock storageLock = new ReentrantLock();

    /**
     * Volatile so isConnected can read it without locks; it is written only in newConnection while
     * both submit locks are held.
     */
    private volatile Connection primaryConnection;

    public Client(Configuration configuration, Storage storage, Components components, RemoteControlHandler remoteControlHandler) throws IOException {
        this.configuration = configuration;
        this.storage = storage;
        this.components = components;
        this.remoteControlHandler = remoteControlHandler;
        // Reads and bumps the epoch file once per Client; an IOException there aborts
        // construction.
        this.epoch = new EpochIncrementer(configuration.statePath()).getAndIncrementEpoch();
        LOGGER.info("client {} instance={} epoch={} compression={} created", configuration.program_name_version(), configuration.instance(), epoch, configuration.compression());
    }

    public Connection newConnection(SocketAddressFactory remoteAddress, SocketAddress localAddress, boolean primary, long connectTimeout, long reconnectMinimumDelay, long reconnectMaximumDelay) {
        // Holding both submit locks blocks every submit and replay, so no event is sent to the old
        // primary while it is being demoted.
        backlogLock.lock();
        realtimeLock.lock();
        try {
            Connection connection = new Connection(configuration, storage, components, counters, epoch, primary, remoteControlHandler, remoteAddress, localAddress, connectTimeout, reconnectMinimumDelay, reconnectMaximumDelay);
            // A non-primary connection is returned without being recorded here, so Client never
            // sends to it directly.
            if (primary) {
                if (primaryConnection != null) {
                    primaryConnection.setPrimary(false);
                }
                connection.setPrimary(true);
                primaryConnection = connection;
            }
            return connection;
        } finally {
            realtimeLock.unlock();
            backlogLock.unlock();
        }
    }

    /**
     * Gives already-built metadata and data a fresh sequence number and sends them realtime to the
     * primary only. Nothing is stored and the internal flag is always false. The metadata bytes
     * are decoded as UTF-8 only for the log line.
     */
    public void replayEvent(byte[] metadata, byte[] data) {
        realtimeLock.lock();
        try {
            Event event = new Event(new SequenceNumber(epoch, serial.getAndIncrement()), metadata, data, false);
            LOGGER.info("replay event {} {}/{} bytes metadata={}", event.sequenceNumber(), event.metadata().length, event.data().length, new String(metadata, StandardCharsets.UTF_8));
            // With no primary the event is dropped, but its serial has already been consumed.
            if (primaryConnection != null) {
                primaryConnection.trySendRealtime(event);
            }
        } finally {
            realtimeLock.unlock();
        }
    }

    public void submitEvent(Metadata metadata, byte[] data) {
        submitEvent(metadata, data, false);
    }

    /**
     * backlog chooses both the lock and the send path. The event is stored before any send,
     * whether or not a primary exists.
     */
    public void submitEvent(Metadata metadata, byte[] data, boolean backlog) {
        Lock lock = backlog ? backlogLock : realtimeLock;
        lock.lock();
        try {
            Event event = storeEvent(metadata, data);
            if (primaryConnection != null) {
                if (!backlog)
                    primaryConnection.trySendRealtime(event);
                else
                    primaryConnection.trySendBacklog(event);
            }
            // Per-source counters use the size of the serialized metadata JSON, not of the
            // Metadata object.
            counters.incPerSourceCounters(metadata.source_name, event.metadata().length, event.data().length);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Stamps the metadata, allocates the next serial and writes the event to storage under
     * storageLock. The internal flag is true only when source_kind is "__internal__".
     */
    @NotNull
    private Event storeEvent(Metadata metadata, byte[] data) {
        storageLock.lock();
        try {
            String metadataJson = metadataJson(metadata, data);
            Event event = new Event(
                    new SequenceNumber(epoch, serial.getAndIncrement()),
                    metadataJson.getBytes(StandardCharsets.UTF_8),
                    data,
                    "__internal__".equals(metadata.source_kind)
            );
            LOGGER.info("submit event {} {}/{} bytes metadata={}", event.sequenceNumber(), event.metadata().length, event.data().length, metadataJson);
            storage.store(event);
            return event;
        } finally {
            storageLock.unlock();
        }
    }

    /**
     * Mutates the caller's Metadata. Program name, version and instance are always overwritten,
     * and capture_timestamp is filled only when null. data_crc32 is recomputed from the payload
     * before serializing.
     */
    private String metadataJson(Metadata metadata, byte[] data) {
        metadata.program_name = configuration.program_name();
        metadata.program_version = configuration.program_version();
        metadata.instance = configuration.instance();
        if (metadata.capture_timestamp == null)
            metadata.capture_timestamp = System.currentTimeMillis();
        metadata.data_crc32 = crc32(data);
        return metadata.toJson();
    }

    /**
     * getValue returns the unsigned 32-bit checksum in a long, so the range is 0 to 4294967295.
     */
    private static long crc32(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        return crc32.getValue();
    }

    public Configuration configuration() {
        return configuration;
    }

    public Storage storage() {
        return storage;
    }

    public Components components() {
        return components;
    }

    public Counters counters() {
        return counters;
    }

    public boolean isConnected() {
        // A local copy keeps the null check and the isConnected call on the same reference.
        final Connection connection = primaryConnection;
        return connection != null && connection.isConnected();
    }

    /**
     * True only when the configuration supplies an SSLContext; the base Configuration returns
     * null.
     */
    public boolean isSecure() {
        return configuration.sslContext() != null;
    }
}
