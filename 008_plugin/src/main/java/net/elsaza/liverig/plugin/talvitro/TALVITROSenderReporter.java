/*
 * Publishes progress of log sends to a store as events on the engine's event lobby, and logs each
 * step. The four public methods report the empty, start, complete and error outcomes. Each one
 * funnels through report, which builds a flat map with reportEvent and enters it under the escaped
 * event type and the extension's full qualifier. All maps share the same basic keys; values that
 * do not apply to an outcome are null. Error details are added only when a throwable is passed.
 */
package net.elsaza.liverig.plugin.talvitro;

import java.util.HashMap;
import java.util.Map;

import net.elsaza.live.EventLobby;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.talvitro.config.LogQueryConfig;
import net.elsaza.liverig.plugin.talvitro.config.QueryConfig;
import net.elsaza.liverig.talvitro.TALVITROException;
import net.elsaza.pipes.util.Escapes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TALVITROSenderReporter {
    private static final Logger LOGGER = LoggerFactory.getLogger(TALVITROSenderReporter.class);
    /**
     * Recorded as the "function" value for start, complete and error events; empty events record
     * null instead.
     */
    private static final String UPDATE_IN_STORE = "WMLS_UpdateInStore";
    private final EventLobby lobby;
    private final String event_type;
    private final String fullQualifier;
    private final String pluginVersion;

    public TALVITROSenderReporter(Live live, ExtensionQualifier qualifier, String event_type) throws Exception {
        this.lobby = live.engine().getEventLobby();
        // The event type is escaped once here, so every event this reporter enters uses the
        // escaped form.
        this.event_type = Escapes.safeIdentifier(event_type);
        this.fullQualifier = qualifier.fullQualifier();
        this.pluginVersion = live.pluginVersion().toString();
    }

    public void reportLogUpdateEmpty(long event_start, QueryConfig log, Long log_start, Long log_end) {
        LOGGER.info("[{}]: No content for sender", fullQualifier);
        // Empty events carry no end time and no function, and their log bounds are boxed Longs
        // that may be null.
        report("empty", event_start, null, null, log, log_start, log_end, null);
    }

    public void reportLogUpdateStart(long event_start, QueryConfig log, long log_start, long log_end) {
        LOGGER.info("[{}]: Sender start (start: {})", fullQualifier, event_start);
        report("start", event_start, null, UPDATE_IN_STORE, log, log_start, log_end, null);
    }

    public void reportLogUpdateComplete(long event_start, long event_end, QueryConfig log, long log_start, long log_end) {
        LOGGER.info("[{}]: Sender complete (start: {})", fullQualifier, event_start);
        report("complete", event_start, event_end, UPDATE_IN_STORE, log, log_start, log_end, null);
    }

    public void reportLogUpdateError(long event_start, long event_end, QueryConfig log, long log_start, long log_end, Throwable error) {
        // The error must be non-null, since its message is read for the log line before the event
        // is built.
        LOGGER.info("[{}]: Sender error (start: {}): {}", fullQualifier, event_start, error.getMessage());
        report("error", event_start, event_end, UPDATE_IN_STORE, log, log_start, log_end, error);
    }

    private void report(String event, Long event_start, Long event_end, String function, QueryConfig log, Long log_start, Long log_end, Throwable error) {
        lobby.enter(event_type, fullQualifier, reportEvent(event, event_start, event_end, function, log, log_start, log_end, error));
    }

    private Map<String, Object> reportEvent(String event, Long event_start, Long event_end, String function, QueryConfig log, Long log_start, Long log_end, Throwable error) {
        // Dereferences log straight away, so every report method needs a non-null QueryConfig.
        String object = log.getTalvitroObject();
        // Keys whose value is null are still put into the map, so every event has the same basic
        // key set.
        Map<String, Object> map = new HashMap<>();
        map.put("event", event);
        map.put("event_start", event_start);
        map.put("event_end", event_end);
        map.put("plugin_version", pluginVersion);
        map.put("function", function);
        map.put("object", object);
        map.put("well_uid", log.getUidWell());
        map.put("wellbore_uid", log.getUidWellbore());
        // Only LogQueryConfig entries report their uid; any other QueryConfig gets a null log_uid.
        map.put("log_uid", log instanceof LogQueryConfig ? log.getUid() : null);
        map.put("log_start_timestamp", log_start);
        map.put("log_end_timestamp", log_end);
        // The error keys are left out entirely when no error is given, so consumers must treat
        // them as optional; error_message may itself be null.
        if (error != null) {
            if (error instanceof TALVITROException) {
                // TALVITRO errors report their return code, and any other error reports its class
                // name instead.
                map.put("error_code", ((TALVITROException) error).getReturnValue());
            } else {
                map.put("error_class", error.getClass().getName());
            }
            map.put("error_message", error.getMessage());
        }
        return map;
    }
}
