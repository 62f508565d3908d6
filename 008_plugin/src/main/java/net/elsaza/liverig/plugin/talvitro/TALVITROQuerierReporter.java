/*
 * Each query is reported at start and at completion in two ways: an info log line tagged with the
 * extension's full qualifier, and an event map entered into the engine's event lobby. Both events
 * come from one builder, so they carry the same fields, with end time and found flag null at
 * start. The qualifier, escaped event type and plugin version are read once at construction.
 */
package net.elsaza.liverig.plugin.talvitro;

import java.util.LinkedHashMap;
import java.util.Map;

import net.elsaza.live.EventLobby;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.Live;
import net.elsaza.pipes.util.Escapes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each TALVITRO query's start and completion and publishes matching events under the configured
 * event type.
 */
class TALVITROQuerierReporter {
    private static final Logger LOGGER = LoggerFactory.getLogger(TALVITROQuerierReporter.class);

    private final EventLobby lobby;

    private final String event_type;
    private final String fullQualifier;
    private final String pluginVersion;

    TALVITROQuerierReporter(Live live, ExtensionQualifier qualifier, String event_type) throws Exception {
        this.lobby = live.engine().getEventLobby();
        // Escaped once here, so every event is entered under this form of the type.
        this.event_type = Escapes.safeIdentifier(event_type);
        this.fullQualifier = qualifier.fullQualifier();
        // The plugin version is turned into a string once and reused in every event.
        this.pluginVersion = live.pluginVersion().toString();
    }

    void reportStart(TALVITROQueryParser.TALVITROQuery query, long startTimestamp) {
        LOGGER.info("[{}]: Query start (start: {}): {}", fullQualifier, startTimestamp, query);
        report("start", query, startTimestamp, null, null);
    }

    void reportComplete(TALVITROQueryParser.TALVITROQuery query, long startTimestamp, long endTimestamp, boolean found) {
        LOGGER.info("[{}]: Query complete (start: {}): {}", fullQualifier, startTimestamp, query);
        report("complete", query, startTimestamp, endTimestamp, found);
    }

    /**
     * Boxed Long and Boolean parameters let the start event carry nulls for end time and found
     * flag.
     */
    private void report(String event, TALVITROQueryParser.TALVITROQuery query, Long startTimestamp, Long endTimestamp, Boolean found) {
        lobby.enter(event_type, fullQualifier, reportEvent(event, query, startTimestamp, endTimestamp, found));
    }

    private Map<String, Object> reportEvent(String event, TALVITROQueryParser.TALVITROQuery query, Long startTimestamp, Long endTimestamp, Boolean found) {
        // LinkedHashMap keeps insertion order, so event fields appear in the order they are put
        // here.
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("event", event);
        report.put("event_start", startTimestamp);
        report.put("event_end", endTimestamp);
        report.put("event_found", found);
        report.put("plugin_version", pluginVersion);
        report.put("object", query.getObject());
        report.put("uidWell", query.getUidWell());
        report.put("uidWellbore", query.getUidWellbore());
        report.put("uid", query.getUid());
        report.put("startIndex", query.getStartIndex());
        report.put("startIndexUom", query.getStartIndexUom());
        report.put("endIndex", query.getEndIndex());
        report.put("endIndexUom", query.getEndIndexUom());
        report.put("startDateTimeIndex", query.getStartDateTimeIndex());
        report.put("endDateTimeIndex", query.getEndDateTimeIndex());
        // Records only whether the query includes log data, not the data itself.
        report.put("logData", query.hasLogData());
        return report;
    }
}
