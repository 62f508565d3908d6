/*
 * Publishes reprocess progress as events into the EventLobby. Per-asset events use
 * NORMALIZER_REPORT_EVENT_TYPE, keyed by type/extensionId, and carry event, extensionId, type, id,
 * name, elapsed and parent. Batch events use BATCH_NORMALIZER_REPORT_EVENT_TYPE, keyed by the
 * request id, and carry the request as JSON.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.elsaza.live.EventLobby;
import net.elsaza.live.LiveJson;

public class NormalizerReprocessReporter {

    public static final String REPROCESS_STARTED = "reprocessStarted";
    public static final String REPROCESS_END = "reprocessEnd";
    public static final String REPROCESS_ERROR= "reprocessError";
    public static final String REPROCESS_DISABLE = "reprocessDisable";
    private final EventLobby lobby;

    public NormalizerReprocessReporter(EventLobby lobby) {
        this.lobby = lobby;
    }

    /**
     * Start events always report elapsed as 0; for type well and extension 7, both the id and the
     * lobby key are "well/7".
     */
    public void reportEventStart(String parentId, int extensionId, String type, String name) {
        report(parentId, REPROCESS_STARTED, extensionId, type, type + "/" + extensionId, name, 0L);
    }

    public void reportEventDisable(String parentId, int extensionId, String type, String name, long elapsed) {
        report(parentId, REPROCESS_DISABLE, extensionId, type, type + "/" + extensionId, name, elapsed);
    }

    public void reportEventEnd(String parentId, int extensionId, String type, String name, long elapsed) {
        report(parentId, REPROCESS_END, extensionId, type, type + "/" + extensionId, name, elapsed);
    }

    /**
     * Same fields and key as report, plus the error message.
     */
    public void reportEventError(String parentId, int extensionId, String type, String name, long elapsed, String errorMesage) {
        Map<String, Object> map = new HashMap<>();
        map.put("event", REPROCESS_ERROR);
        map.put("extensionId", extensionId);
        map.put("type", type);
        map.put("id", type + "/" + extensionId);
        map.put("name", name);
        map.put("elapsed", elapsed);
        map.put("parent", parentId);
        map.put("error", errorMesage);
        lobby.enter(NORMALIZER_REPORT_EVENT_TYPE, type + "/" + extensionId, map);
    }


    /**
     * The id argument is used both as a map field and as the lobby key; every public caller passes
     * type/extensionId.
     */
    private void report(String parentId, String event, int extensionId, String type, String id, String name, long elapsed) {
        Map<String, Object> map = new HashMap<>();
        map.put("event", event);
        map.put("extensionId", extensionId);
        map.put("type", type);
        map.put("id", id);
        map.put("name", name);
        map.put("elapsed", elapsed);
        map.put("parent", parentId);
        lobby.enter(NORMALIZER_REPORT_EVENT_TYPE, id, map);
    }

    public static final String NORMALIZER_REPORT_EVENT_TYPE = "__normalizer_reporter_event";
    public static final String BATCH_NORMALIZER_REPORT_EVENT_TYPE = "__normalizer_reporter_event_batch";

    /**
     * l is written as normalizationEnd; a null error map becomes an empty one, so the field is
     * always present.
     */
    public void reportParentEnd(NormalizerBatchReprocessRequest request, Map<String, Status> status, long l, Map<String, String> error) {
        Map<String, Object> map = new HashMap<>();
        map.put("request", LiveJson.toJson(request));
        map.put("event", REPROCESS_END);
        map.put("status", status);
        map.put("normalizationEnd", l);
        map.put("executionId", request.getId());
        map.put("error", error == null ? Collections.emptyMap() : error);
        lobby.enter(BATCH_NORMALIZER_REPORT_EVENT_TYPE, request.getId(), map);
    }

    public void reportParentStart(NormalizerBatchReprocessRequest request) {
        Map<String, Object> map = new HashMap<>();
        map.put("request", LiveJson.toJson(request));
        map.put("event", REPROCESS_STARTED);
        map.put("executionId", request.getId());
        lobby.enter(BATCH_NORMALIZER_REPORT_EVENT_TYPE, request.getId(), map);
    }
}
