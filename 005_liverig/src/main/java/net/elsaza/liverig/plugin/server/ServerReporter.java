/*
 * Turns server-side occurrences into events entered into the EventLobby under one event type and
 * the extension's full qualifier. Each public report method sets an event name and fills the
 * fields that apply, then passes through report and reportEvent, which always emit the same keys,
 * with null for absent values. Only the three authentication-failure reports go through
 * ServerReporterThrottle; connect and disconnect trigger its cleanup, and all other reports are
 * entered unthrottled.
 */
package net.elsaza.liverig.plugin.server;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import net.elsaza.live.EventLobby;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.liverig.protocol.Parameters;
import net.elsaza.liverig.protocol.SequenceNumber;
import net.elsaza.liverig.protocol.Timestamp;
import net.elsaza.pipes.util.Escapes;

class ServerReporter {
    private final EventLobby lobby;
    private final String event_type;
    private final String fullQualifier;
    private final String pluginVersion;
    /**
     * One throttle per reporter, shared by every peer built with this reporter in
     * ServerExtensionConfig.create.
     */
    private final ServerReporterThrottle throttle = new ServerReporterThrottle();

    ServerReporter(EventLobby lobby, ExtensionQualifier qualifier, String event_type, String pluginVersion) {
        this.lobby = lobby;
        // The configured type is escaped once here, so every entered event uses the escaped form.
        this.event_type = Escapes.safeIdentifier(event_type);
        this.fullQualifier = qualifier.fullQualifier();
        this.pluginVersion = pluginVersion;
    }

    /**
     * Throttled by host alone, since no username is known: two failures from one host within a
     * minute yield one event. A null error leaves message null.
     */
    public void reportNoAuthentication(SocketAddress remoteAddress, Throwable error) {
        if (!throttle.throttled("no_auth", null, getHostString(remoteAddress))) {
            report("no_auth", null, remoteAddress, null,
                    null, null, null, null, error != null ? error.getMessage() : null);
        }
    }

    /**
     * Throttled per username and host pair, so a new username or another host is reported at once
     * even while a different pair is being suppressed.
     */
    public void reportUnknownUsername(String username, SocketAddress remoteAddress) {
        if (!throttle.throttled("unknown_username", username, getHostString(remoteAddress))) {
            report("unknown_username", username, remoteAddress, null,
                    null, null, null, null, null);
        }
    }

    /**
     * Keyed like unknown usernames but under its own event name, so the two kinds never suppress
     * each other.
     */
    public void reportWrongPassword(String username, SocketAddress remoteAddress) {
        if (!throttle.throttled("wrong_password", username, getHostString(remoteAddress))) {
            report("wrong_password", username, remoteAddress, null,
                    null, null, null, null, null);
        }
    }

    /**
     * Only the host part forms the throttle key, so connections from different source ports of one
     * host share a key; addresses that are not InetSocketAddress fall back to toString.
     */
    private static String getHostString(SocketAddress remoteAddress) {
        // To avoid unnecessary hostname lookups
        return remoteAddress instanceof InetSocketAddress
                ? ((InetSocketAddress) remoteAddress).getHostString()
                : remoteAddress.toString();
    }

    /**
     * Gives the throttle a chance to evict expired entries on every connection; the epoch argument
     * becomes local_epoch.
     */
    public void reportConnected(String instance, SocketAddress remoteAddress, Parameters remoteParams, int epoch) {
        throttle.cleanUp();

        report("connected", instance, remoteAddress,
                remoteParams, null, null, epoch, null, null);
    }

    /**
     * Here cleanup runs after the event is entered, the reverse of reportConnected.
     */
    public void reportDisconnected(String instance, SocketAddress remoteAddress, Parameters remoteParams) {
        report("disconnected", instance, remoteAddress, remoteParams,
                null, null, null, null, null);

        throttle.cleanUp();
    }

    public void reportError(String instance, SocketAddress remoteAddress, Parameters remoteParams, String message) {
        report("error", instance, remoteAddress, remoteParams,
                null, null, null, null, message);
    }

    public void reportLostAck(String instance, SocketAddress remoteAddress, Parameters remoteParams,
                              SequenceNumber sequenceNumber, Timestamp timestamp) {
        report("lost_ack", instance, remoteAddress, remoteParams,
                sequenceNumber, timestamp, null, null, null);
    }

    /**
     * This and the next two reports read throwable.getMessage(), so throwable must not be null.
     */
    public void reportMetadataParseError(String instance, SocketAddress remoteAddress, Parameters remoteParams,
                                         SequenceNumber sequenceNumber, Timestamp timestamp, Throwable throwable) {
        report("metadata_parse_error", instance, remoteAddress, remoteParams,
                sequenceNumber, timestamp, null, null, throwable.getMessage());
    }

    public void reportParseError(String instance, SocketAddress remoteAddress, Parameters remoteParams,
                                 SequenceNumber sequenceNumber, Timestamp timestamp, Throwable throwable) {
        report("parse_error", instance, remoteAddress, remoteParams,
                sequenceNumber, timestamp, null, null, throwable.getMessage());
    }

    public void reportUnknownFormat(String instance, SocketAddress remoteAddress, Parameters remoteParams,
                                    SequenceNumber sequenceNumber, Timestamp timestamp, Throwable throwable) {
        report("unknown_format", instance, remoteAddress, remoteParams,
                sequenceNumber, timestamp, null, null, throwable.getMessage());
    }

    /**
     * The rejected rig name travels in the rig_name field.
     */
    public void reportRigNameNotAllowed(String instance, SocketAddress remoteAddress, Parameters remoteParams,
                                        SequenceNumber sequenceNumber, Timestamp timestamp, String rig_name) {
        report("rig_name_not_allowed", instance, remoteAddress, remoteParams,
                sequenceNumber, timestamp, null, rig_name, null);
    }

    public void reportCRC32Mismatch(String instance, SocketAddress remoteAddress, Parameters remoteParams,
                                    SequenceNumber sequenceNumber, Timestamp timestamp) {

        report("crc32_mismatch", instance, remoteAddress, remoteParams,
                sequenceNumber, timestamp, null, null, null);
    }

    public void reportCRC32Missing(String instance, SocketAddress remoteAddress, Parameters remoteParams,
                                   SequenceNumber sequenceNumber, Timestamp timestamp) {
        report("crc32_missing", instance, remoteAddress, remoteParams,
                sequenceNumber, timestamp, null, null, null);
    }

    /**
     * Single sink for every report; the username parameter ends up under the instance key of the
     * event map.
     */
    private void report(String event, String username, SocketAddress remoteAddress, Parameters remoteParams,
                        SequenceNumber sequenceNumber, Timestamp timestamp, Integer localEpoch,
                        String rig_name, String message) {
        lobby.enter(event_type, fullQualifier,
                reportEvent(event, username, remoteAddress, remoteParams, sequenceNumber,
                        timestamp, localEpoch, rig_name, message));
    }

    /**
     * A fresh HashMap per event holds every key even when its value is null, so all events share
     * the same keys; HashMap accepts those null values.
     */
    private Map<String,Object> reportEvent(
            String event, String instance, SocketAddress remoteAddress, Parameters remote,
            SequenceNumber sequenceNumber, Timestamp timestamp, Integer localEpoch,
            String rig_name, String message) {
        Map<String, Object> map = new HashMap<>();

        map.put("event", event);
        map.put("instance", instance);
        map.put("plugin_version", pluginVersion);

        map.put("remote_address", remoteAddress != null ? remoteAddress.toString() : null);
        map.put("remote_version", remote != null ? remote.version : null);
        map.put("remote_epoch", remote != null ? remote.epoch : null);
        map.put("remote_primary", remote != null ? remote.primary : null);

        // The sequence number is sent as text, and the timestamp is split into its remote and
        // local parts.
        map.put("sequence_number", sequenceNumber != null ? sequenceNumber.toString() : null);
        map.put("remote_timestamp", timestamp != null ? timestamp.remoteTimestamp() : null);
        map.put("local_timestamp", timestamp != null ? timestamp.localTimestamp() : null);

        map.put("local_epoch", localEpoch);

        map.put("rig_name", rig_name);
        map.put("message", message);
        return map;
    }
}
