package net.elsaza.liverig.plugin.normalizer;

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

import net.elsaza.live.host.HostMain;
import net.elsaza.liverig.plugin.Main;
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
    static void start(@TempDir Path extensions) throws Exception {
        host = HostMain.start(Collections.singletonList(Main.class.getName()), extensions, 0, "admin", "secret");
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    private static HttpResponse<String> call(String method, String path, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.baseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8)))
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
}
