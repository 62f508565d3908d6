/*
 * Takes one received frame and turns it into engine events. eventReceived parses the metadata
 * JSON, stamps server-side fields on it, drops the frame if its rig name is not allowed, and
 * checks the payload's CRC32. A wrong or missing checksum is only recorded as an error on the
 * metadata, and the frame is still processed. parse then either sends an internal or talvitro tree
 * payload to the lobby as one JSON event, or runs the format parser from ParserFactory through a
 * chain of filtering builders whose innermost sink enters each finished event into the lobby.
 */
package net.elsaza.liverig.plugin.server;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.zip.CRC32;

import net.elsaza.live.EventLobby;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.liverig.metadata.InternalEvent;
import net.elsaza.liverig.metadata.JsonSerialized;
import net.elsaza.liverig.metadata.TalvitroTreeEvent;
import net.elsaza.liverig.parser.EventBuilder;
import net.elsaza.liverig.parser.MultiMapEventBuilder;
import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.parser.Parser;
import net.elsaza.liverig.parser.ParserFactory;
import net.elsaza.liverig.parser.UnknownFormat;
import net.elsaza.liverig.protocol.SequenceNumber;
import net.elsaza.liverig.protocol.Timestamp;
import net.elsaza.liverig.protocol.Util;
import net.elsaza.liverig.server.Connection;

class EventProcessor {

    /**
     * Each of these strings is used both as the lobby event type and as the "__type" value written
     * into the event map.
     */
    private static final String INTERNAL_EVENT_TYPE = "internal";
    private static final String TALVITRO_TREE_EVENT_TYPE = "talvitro_tree";

    private final EventLobby lobby;
    /**
     * Computed once, and passed as the qualifier on every lobby.enter call from this processor.
     */
    private final String fullQualifier;
    private final ServerReporter reporter;
    private final String server_version;

    EventProcessor(EventLobby lobby, ExtensionQualifier qualifier, ServerReporter reporter, String pluginVersion) {
        this.lobby = lobby;
        this.fullQualifier = qualifier.fullQualifier();
        this.reporter = reporter;
        // The plugin version with "liverig-server/" in front, written into the metadata of every
        // frame.
        this.server_version = "liverig-server/" + pluginVersion;
    }

    public void eventReceived(String instance,
                              Connection connection,
                              Set<String> allowed_rig_names,
                              SequenceNumber sequenceNumber,
                              Timestamp timestamp,
                              ByteBuffer metadataBuffer,
                              ByteBuffer dataBuffer,
                              boolean resent) {
        ServerMetadata metadata;
        try {
            // If the metadata is not valid JSON, the frame is reported and dropped, and the
            // payload is never read.
            metadata = ServerMetadata.fromJson(Util.byteBufferReader(metadataBuffer));
            metadata.remoteTimestamp = timestamp.remoteTimestamp();
            metadata.localTimestamp = timestamp.localTimestamp();
            metadata.server_instance = instance;
            metadata.server_version = server_version;
            // Resent frames are marked as not realtime.
            metadata.realtime = !resent;
            // Clears any server_errors the sender put in the JSON, so the list only ever holds
            // errors that add_error records below.
            metadata.server_errors = null;
        } catch (JsonParseException e) {
            reporter.reportMetadataParseError(instance, connection.getRemoteAddress(), connection.getPeerParameters(), sequenceNumber, timestamp, e);
            return;
        }
        // An empty allow-list means every rig is accepted, and a frame without a rig_name skips
        // this check altogether.
        if (metadata.rig_name != null && !allowed_rig_names.isEmpty() && !accepts(allowed_rig_names, metadata.rig_name)) {
            reporter.reportRigNameNotAllowed(instance, connection.getRemoteAddress(), connection.getPeerParameters(), sequenceNumber, timestamp, metadata.rig_name);
            return;
        }
        // Both branches only report the problem and tag it on the metadata. The frame goes on to
        // parse either way.
        if (metadata.data_crc32 != null) {
            long crc32 = crc32(dataBuffer);
            // data_crc32 is boxed here because it is null-checked above. Comparing it with the
            // long unboxes it, so the comparison is numeric.
            if (metadata.data_crc32 != crc32) {
                reporter.reportCRC32Mismatch(instance, connection.getRemoteAddress(), connection.getPeerParameters(), sequenceNumber, timestamp);
                add_error(metadata, "crc32_mismatch");
            }
        } else {
            reporter.reportCRC32Missing(instance, connection.getRemoteAddress(), connection.getPeerParameters(), sequenceNumber, timestamp);
            add_error(metadata, "crc32_missing");
        }

        parse(instance, connection, sequenceNumber, timestamp, metadata, dataBuffer);
    }

    private void parse(String instance,
                       Connection connection,
                       SequenceNumber sequenceNumber,
                       Timestamp timestamp,
                       ServerMetadata metadata,
                       ByteBuffer dataBuffer) {
        // Internal and TALVITRO tree payloads are single JSON documents that skip the generic parser
        // and its filters.
        if ("__internal__".equals(metadata.source_kind)) {
            parseEvent(instance, connection, sequenceNumber, timestamp,
                    metadata, dataBuffer, INTERNAL_EVENT_TYPE, InternalEvent::fromJson);
            return;
        } else if ("__talvitro_tree__".equals(metadata.source_kind)) {
            parseEvent(instance, connection, sequenceNumber, timestamp,
                    metadata, dataBuffer, TALVITRO_TREE_EVENT_TYPE, TalvitroTreeEvent::fromJson);
            return;
        }
        try {
            // Innermost sink: each finished event map goes into the lobby under its "__type"
            // value, or with a null type when that key is missing or not a String.
            EventBuilder output = new MultiMapEventBuilder(data -> {
                Object typeObject = data.get("__type");
                String type = typeObject instanceof String ? (String) typeObject : null;
                lobby.enter(type, fullQualifier, data);
            });
            // Wrappers are added from the inside out. The log-delay filter, if present, ends up
            // outermost, so the parser feeds it first, then the ignored-data filter, then the
            // lobby sink.
            if (metadata.ignoreData != null && !metadata.ignoreData.isEmpty()) {
                output = new FilteredLogIgnoredDataEventBuilder(output, metadata.ignoreData);
            }
            // A null, zero or negative log_delay adds no delay filter.
            if (metadata.log_delay != null && metadata.log_delay > 0) {
                output = new LogDelayFilteringMultiEventBuilder(output, metadata.log_delay);
            }
            // ParserFactory picks the parser from the metadata. A format it does not recognise
            // throws UnknownFormat, which is reported below and stops the frame.
            Parser parser = ParserFactory.getParser(metadata);
            parser.parse(Util.byteBufferInputStream(dataBuffer), output);
        } catch (UnknownFormat e) {
            reporter.reportUnknownFormat(instance, connection.getRemoteAddress(), connection.getPeerParameters(), sequenceNumber, timestamp, e);
        } catch (ParseException | IOException e) {
            reporter.reportParseError(instance, connection.getRemoteAddress(), connection.getPeerParameters(), sequenceNumber, timestamp, e);
        }
    }

    private void parseEvent(String instance,
                            Connection connection,
                            SequenceNumber sequenceNumber,
                            Timestamp timestamp,
                            ServerMetadata metadata,
                            ByteBuffer dataBuffer,
                            String internalEventType,
                            Function<Reader, JsonSerialized> jsonParser) {
        Map<String, Object> event;
        try {
            // We pre-parse just to validate and to get a Map to send to the engine
            event = jsonParser.apply(Util.byteBufferReader(dataBuffer)).toMap();
        } catch (JsonParseException e) {
            reporter.reportParseError(instance, connection.getRemoteAddress(),
                    connection.getPeerParameters(), sequenceNumber, timestamp, e);
            return;
        }
        // These three puts overwrite any payload keys with the same names, so the type, timestamp
        // and metadata always come from the server side. The event is only entered after the JSON
        // has parsed without error.
        event.put("__type", internalEventType);
        event.put("timestamp", metadata.capture_timestamp);
        event.put("liverig__metadata", metadata.toMap());
        lobby.enter(internalEventType, fullQualifier, event);
    }

    /**
     * Creates the list the first time it is needed. eventReceived nulls the list, so the first
     * error on each frame starts a fresh one.
     */
    private static void add_error(ServerMetadata metadata, String error) {
        if (metadata.server_errors == null) {
            metadata.server_errors = new ArrayList<>();
        }
        metadata.server_errors.add(error);
    }

    /**
     * Checks the bytes from the buffer's position to its limit without moving the position, so
     * parse later still reads the whole payload. array() needs an accessible backing array and
     * throws for direct or read-only buffers.
     */
    private static long crc32(ByteBuffer data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data.array(), data.arrayOffset() + data.position(), data.remaining());
        return crc32.getValue();
    }

    /**
     * Compares names after lowercasing with Locale.ROOT and trimming both sides, so " Rig-7 "
     * matches "rig-7". Each frame scans the whole set.
     */
    private static boolean accepts(Set<String> allowed_rig_names, String rigName) {
        String trimmedRigName = rigName.toLowerCase(Locale.ROOT).trim();
        for (String rig : allowed_rig_names) {
            if (trimmedRigName.equals(rig.toLowerCase(Locale.ROOT).trim())) {
                return true;
            }
        }
        return false;
    }

}
