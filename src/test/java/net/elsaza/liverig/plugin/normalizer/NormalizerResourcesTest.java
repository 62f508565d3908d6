package net.elsaza.liverig.plugin.normalizer;

import static net.elsaza.liverig.plugin.HostTests.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.elsaza.live.EntityContext;
import net.elsaza.live.Event;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.host.HostMain;
import net.elsaza.live.model.User;
import net.elsaza.liverig.plugin.Main;
import net.elsaza.liverig.plugin.wells.WellsPlugin;
import net.elsaza.pipes.ArrayRow;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The normalizer web services of the plugin started in the host stand-in, over HTTP on loopback.
 */
@Timeout(60)
class NormalizerResourcesTest {
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private static HostMain host;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // One collector asset, rig-1, from the peers of a liverig-server instance.
        Path extensions = Files.createDirectories(dir.resolve("extensions"));
        Files.write(extensions.resolve("server.json"), ("{\"typename\": \"liverig-server\", \"qualifier\": \"main\", \"config\": {"
                + "\"listen_address\": \"127.0.0.1\", \"listen_port\": 0, \"state_path\": \""
                + Files.createDirectories(dir.resolve("state")).toString().replace("\\", "\\\\") + "\", "
                + "\"peers\": {\"rig-1\": {\"password\": \"secret\"}}}}").getBytes(StandardCharsets.UTF_8));
        host = HostMain.start(Arrays.asList(Main.class.getName(), WellsPlugin.class.getName()), extensions, 0, "admin", "secret");
        EntityContext entities = host.live().data().getContext();
        User highFrequency = new User(100, "hf", "secret", false);
        highFrequency.getPermissions().add("MANAGE_HIGH_FREQUENCY_DATA");
        entities.save(highFrequency);
        entities.save(new User(101, "editor", "secret", false));
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    private static HttpResponse<String> call(String method, String path, String json) throws Exception {
        return call(method, path, json, "admin");
    }

    /**
     * Calls as the user, whose password is "secret".
     */
    private static HttpResponse<String> call(String method, String path, String json, String user) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.baseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString((user + ":secret").getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .method(method, json != null ? HttpRequest.BodyPublishers.ofString(json) : HttpRequest.BodyPublishers.noBody())
                .timeout(Duration.ofSeconds(10))
                .build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The settings saved over HTTP are the ones the normalizer listeners read from the services. */
    @Test
    void depthNormalizerAndAdjustedResolutionSettings() throws Exception {
        assertEquals(204, call("PUT", "depth-normalizer/config", "{\"enabled\": true, \"uom\": \"ft\"}").statusCode());
        assertEquals(204, call("PUT", "adjustedresolution/config", "{\"resolution\": 3}").statusCode());

        String depth = call("GET", "depth-normalizer/config", null).body();
        assertTrue(depth.contains("\"uom\":\"ft\""), depth);
        DepthNormalizerParameters parameters = host.live().system().getPluginService(DepthNormalizerService.class).getConfig();
        assertTrue(parameters.enabled());
        assertEquals("ft", parameters.getUom());
        assertEquals(1234000L, host.live().system().getPluginService(AdjustedTimestampResolutionService.class)
                .applyResolutionConfiguration(1234567L));

        // Only high-frequency data managers (and admins) read or change them.
        assertEquals(200, call("GET", "adjustedresolution/config", null, "hf").statusCode());
        assertEquals(403, call("GET", "depth-normalizer/config", null, "editor").statusCode());
        assertEquals(403, call("PUT", "adjustedresolution/config", "{\"resolution\": 1}", "editor").statusCode());
    }

    /** A template is saved and read back; an unknown id is "not found", not a server error. */
    @Test
    void templatesAndUnknownTemplate() throws Exception {
        HttpResponse<String> saved = call("POST", "normalizerTemplate/",
                "{\"name\": \"mud\", \"curves\": [{\"targetMnemonic\": \"ROP\", \"mnemonic\": \"ROPA\", \"targetDescription\": \"Rate\"}]}");
        assertEquals(200, saved.statusCode(), saved.body());
        String id = saved.body().replace("\"", "");

        HttpResponse<String> template = call("GET", "normalizerTemplate/" + id, null);
        assertEquals(200, template.statusCode());
        assertTrue(template.body().contains("\"authorName\":\"admin\"") && template.body().contains("ROPA"), template.body());

        assertEquals(404, call("GET", "normalizerTemplate/999", null).statusCode());
        assertEquals(404, call("GET", "normalizerTemplate/" + id + "/log/999", null).statusCode());
    }

    /** Templates are listed by name; a change by another user is logged under that user; a deleted one is gone. */
    @Test
    void templatesAreListedChangedLoggedAndDeleted() throws Exception {
        String zeta = call("POST", "normalizerTemplate/", "{\"name\": \"zeta\"}").body().replace("\"", "");
        String alpha = call("POST", "normalizerTemplate/", "{\"name\": \"alpha\", \"curves\": [{\"targetMnemonic\": \"WOB\"}]}")
                .body().replace("\"", "");
        List<String> names = new ArrayList<>();
        for (JsonElement template : JsonParser.parseString(call("GET", "normalizerTemplate/", null).body()).getAsJsonArray())
            names.add(template.getAsJsonObject().get("name").getAsString());
        assertTrue(names.indexOf("alpha") >= 0 && names.indexOf("alpha") < names.indexOf("zeta"), names.toString());

        JsonObject changed = JsonParser.parseString(call("GET", "normalizerTemplate/" + alpha, null).body()).getAsJsonObject();
        changed.addProperty("name", "alpha 2");
        assertEquals(200, call("POST", "normalizerTemplate/", changed.toString(), "editor").statusCode());
        JsonObject template = JsonParser.parseString(call("GET", "normalizerTemplate/" + alpha, null).body()).getAsJsonObject();
        assertEquals("alpha 2", template.get("name").getAsString());
        assertEquals("admin", template.get("authorName").getAsString());
        assertEquals("editor", template.get("lastModificationAuthorName").getAsString());

        JsonArray log = JsonParser.parseString(call("GET", "normalizerTemplate/" + alpha + "/log", null).body()).getAsJsonArray();
        assertEquals(2, log.size(), log.toString());
        assertEquals("editor", log.get(0).getAsJsonObject().getAsJsonObject("author").get("displayName").getAsString());
        assertEquals("admin", log.get(1).getAsJsonObject().getAsJsonObject("author").get("displayName").getAsString());
        String first = call("GET", "normalizerTemplate/" + alpha + "/log/" + log.get(1).getAsJsonObject().get("uid").getAsInt(), null).body();
        assertTrue(first.contains("\"name\":\"alpha\"") && first.contains("WOB"), first);

        assertEquals(204, call("DELETE", "normalizerTemplate/" + zeta, null).statusCode());
        assertEquals(404, call("GET", "normalizerTemplate/" + zeta, null).statusCode());
        assertFalse(call("GET", "normalizerTemplate/", null).body().contains("\"zeta\""));
    }

    /** A reprocess by source timestamps re-makes the normalized events of the raw events whose index timestamp is in the span. */
    @Test
    void reprocessBySourceTimestampKeepsToTheSpan() throws Exception {
        for (double ts : new double[]{1500000, 2500000})
            host.live().engine().getEventLobby().enter("raw_rig_r", "test", ImmutableMap.of("HKLD", ImmutableMap.of("value", ts, "uom", "klbf"),
                    "timestamp", ts, "liverig__index__timestamp", ts));
        assertEquals(200, call("PUT", "curves/", "{\"hookload\": {\"description\": \"Hookload\"}}").statusCode());
        String rig = JsonParser.parseString(call("POST", "assets/rig", "{\"name\": \"Rig R\"}").body()).getAsJsonObject().get("id").getAsString();
        assertEquals(204, call("POST", "assets/rig/" + rig + "/normalizer", "{\"name\": \"Rig R\", \"filter\": \"raw_rig_r\", "
                + "\"event_type\": \"rig_r\", \"enabled\": true, \"curves\": {\"hookload\": {\"mnemonic\": \"HKLD\"}}}").statusCode());

        // A batch over a rig without a normalizer, and then one over a rig that is not found (400), each end at once,
        // so the batch after them is not refused as busy.
        String bare = JsonParser.parseString(call("POST", "assets/rig", "{\"name\": \"Rig N\"}").body()).getAsJsonObject().get("id").getAsString();
        assertEquals("{\"status\":\"OK\"}", call("POST", "assets/rig/" + bare + "/normalizer/reprocess?span=from+ts+1000000+to+ts+2000000", null).body());
        assertEquals(400, call("POST", "assets/rig/999/normalizer/reprocess?span=from+ts+1000000+to+ts+2000000", null).statusCode());
        assertEquals("{\"status\":\"OK\"}", call("POST", "assets/rig/" + rig + "/normalizer/reprocess?span=from+ts+1000000+to+ts+2000000", null).body());
        Map<?, ?> end = null;
        for (int i = 0; i < 100 && end == null; i++, Thread.sleep(100)) {
            for (Event event : stored(host, NormalizerReprocessReporter.BATCH_NORMALIZER_REPORT_EVENT_TYPE))
                end = "reprocessEnd".equals(event.get("event")) && ((Map<?, ?>) event.get("status")).containsKey("rig/" + rig) ? event : end;
        }
        assertEquals(Collections.singletonList(Status.SUCCESS), new ArrayList<>(((Map<?, ?>) end.get("status")).values()), end.toString());
        List<Event> normalized = stored(host, "rig_r");
        assertEquals(1, normalized.size(), normalized.toString());
        assertEquals(1500000.0, ((Number) normalized.get(0).get("value")).doubleValue());
    }

    /** The channel activity the normalizer queries report for an asset, read by those who may view it. */
    @Test
    void channelActivityOfAnAsset() throws Exception {
        JsonArray collectors = JsonParser.parseString(call("GET", "assets/collector", null).body()).getAsJsonArray();
        String id = collectors.get(0).getAsJsonObject().get("id").getAsString();
        Map<String, Object> rop = new HashMap<>();
        rop.put("value", ImmutableMap.of("value", "12.5", "uom", "m/h"));
        rop.put("timestamp", 1000.0);
        rop.put("liverig__index__timestamp", 2000.0);
        rop.put("liverig__metadata", ImmutableMap.of("timestamp_adjustment", -5.0));
        Map<String, Object> wob = ImmutableMap.of("value", ImmutableMap.of("value", "20", "uom", "klbf"), "timestamp", 1000.0,
                "liverig__metadata", ImmutableMap.of("source_protocol_name", "WITS", "instance", "rig-1", "source_name", "main"));
        ChannelsActivityService activity = host.live().system().getPluginService(ChannelsActivityService.class);
        activity.update(new QueryEvent(ImmutableMap.of(
                "configured", ImmutableMap.of(new ArrayRow(new Object[]{"rate_of_penetration", 1.0, "ROP"}), rop),
                "unconfigured", ImmutableMap.of("WOB", wob))), "collector", id);
        activity.updateNormalized(new QueryEvent(ImmutableMap.of("mnemonic", "rate_of_penetration", "value", "12.5", "uom", "m/h",
                "timestamp", 1000.0)), "collector", id);

        JsonArray all = JsonParser.parseString(call("GET", "activity/collector/" + id, null).body()).getAsJsonArray();
        assertEquals(3, all.size(), all.toString());
        JsonObject unconfigured = all.get(0).getAsJsonObject();
        assertEquals("WOB", unconfigured.get("mnemonic").getAsString());
        assertEquals("WITS ", unconfigured.get("protocol").getAsString());
        assertEquals("rig-1", unconfigured.get("collectorInstance").getAsString());
        JsonObject configured = all.get(1).getAsJsonObject();
        assertEquals("rate_of_penetration", configured.get("target").getAsString());
        assertEquals(1995.0, configured.get("adjusted_index_timestamp").getAsDouble());
        assertEquals("12.5", configured.get("value").getAsString());
        assertEquals(unconfigured, JsonParser.parseString(call("GET", "activity/collector/" + id + "/unconfigured", null).body())
                .getAsJsonArray().get(0));

        JsonObject status = JsonParser.parseString(call("GET", "activity/collector/" + id + "/status", null).body()).getAsJsonObject();
        assertEquals(configured, status.getAsJsonArray("raw").get(0));
        assertEquals(all.get(2), status.getAsJsonArray("normalized").get(0));
        assertEquals(configured, JsonParser.parseString(call("GET", "activity/collector/" + id + "/1/status", null).body())
                .getAsJsonArray().get(0));
        assertEquals("[]", call("GET", "activity/collector/" + id + "/2/status", null).body());

        assertEquals(404, call("GET", "activity/collector/999", null).statusCode());
        assertEquals(404, call("GET", "activity/pump/" + id, null).statusCode());
        assertEquals(403, call("GET", "activity/collector/" + id + "/status", null, "editor").statusCode());
    }
}
