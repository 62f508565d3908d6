package net.elsaza.liverig.plugin.healthcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.elsaza.live.EventLobby;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.live.host.HostMain;
import net.elsaza.live.model.User;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * /healthcheck_settings and the two collector monitors, which report each collector passing a
 * limit, and coming back within it, from the internal events in the lobby.
 */
class HealthcheckTest {

    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS)
    void monitorsReportLimitsPassedAndRestored(@TempDir Path extensions) throws Exception {
        try (HostMain host = HostMain.start(Collections.singletonList("net.elsaza.liverig.plugin.Main"), extensions, 0, "admin", "secret")) {
            host.live().data().getContext().save(new User(100, "viewer", "viewer", false));
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
            // Storage is left without a limit, so it is not checked.
            assertEquals(204, client.send(request(host, "admin:secret").header("Content-Type", "application/json")
                    .PUT(HttpRequest.BodyPublishers.ofString("{\"diskAvailablePercentMin\":10,\"memoryUsedPercentMax\":80}")).build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode());
            assertEquals(403, client.send(request(host, "viewer:viewer").GET().build(), HttpResponse.BodyHandlers.ofString()).statusCode());

            List<Map<String, Object>> reports = new CopyOnWriteArrayList<>();
            host.live().engine().runQueries(new Query("liverig_healthcheck_event").follow().listenWith(new QueryListener.Empty() {
                @Override
                public void onEvent(QueryEvent event, boolean history) {
                    reports.addAll(event);
                }
            }));
            EventLobby lobby = host.live().engine().getEventLobby();
            Map<String, Object> low = internal(5, 90, 2000);
            lobby.enter("internal", "liverig-server/main", low);
            lobby.enter("internal", "liverig-server/main", low);
            lobby.enter("internal", "liverig-server/main", internal(50, 10, 2000));
            for (int i = 0; i < 100 && reports.size() < 4; i++)
                Thread.sleep(100);

            // Each monitor handles the events in order: the second low event reports nothing.
            Set<String> seen = reports.stream()
                    .map(r -> r.get("instance") + " " + r.get("check") + " " + r.get("status") + " " + r.get("value") + " " + r.get("limit"))
                    .collect(Collectors.toSet());
            assertEquals(new HashSet<>(Arrays.asList("rig1 disk_space exceeded 5.0 10.0", "rig1 memory exceeded 90.0 80.0",
                    "rig1 disk_space normal 50.0 10.0", "rig1 memory normal 10.0 80.0")), seen);
            assertEquals(4, reports.size(), reports.toString());
            assertTrue(reports.stream().allMatch(r -> "liverig-server/main".equals(r.get("__src"))), reports.toString());
        }
    }

    /** A realtime internal event of rig1 with its data disk (100 in total), memory use (of 100) and storage. */
    private static Map<String, Object> internal(double diskAvailable, double memoryUsed, double storageUsedBytes) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("liverig__metadata", Map.of("instance", "rig1", "realtime", true));
        event.put("system", Map.of("disk", Map.of("data", Map.of("total", 100.0, "avail", diskAvailable))));
        event.put("totalMemory", memoryUsed);
        event.put("freeMemory", 0.0);
        event.put("maxMemory", 100.0);
        event.put("storageUsedBytes", storageUsedBytes);
        return event;
    }

    private static HttpRequest.Builder request(HostMain host, String credentials) {
        return HttpRequest.newBuilder(URI.create(host.baseUrl() + "healthcheck_settings/"))
                .timeout(Duration.ofSeconds(10))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
}
