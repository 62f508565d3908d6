package net.elsaza.liverig.plugin.assets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import net.elsaza.live.host.HostMain;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The host's part starts the plugin; its asset and health-check web services answer on loopback.
 */
class PluginStartTest {
    private static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));

    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS)
    void pluginStartsAndServesAssetTypesAndHealthcheckSettings(@TempDir Path extensions) throws Exception {
        try (HostMain host = HostMain.start(Collections.singletonList("net.elsaza.liverig.plugin.Main"), extensions, 0, "admin", "secret")) {
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

            HttpResponse<String> types = client.send(request(host, "assets/types").GET().build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, types.statusCode());
            assertTrue(types.body().contains("\"collector\""), types.body());

            HttpResponse<String> put = client.send(request(host, "healthcheck_settings/")
                    .header("Content-Type", "application/json")
                    .PUT(HttpRequest.BodyPublishers.ofString("{\"diskAvailablePercentMin\":10}")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(204, put.statusCode());
            HttpResponse<String> settings = client.send(request(host, "healthcheck_settings/").GET().build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, settings.statusCode());
            assertTrue(settings.body().contains("\"diskAvailablePercentMin\":10"), settings.body());
        }
    }

    private static HttpRequest.Builder request(HostMain host, String path) {
        return HttpRequest.newBuilder(URI.create(host.baseUrl() + path))
                .timeout(Duration.ofSeconds(10))
                .header("Authorization", AUTH);
    }
}
