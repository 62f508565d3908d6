package net.elsaza.liverig.plugin.autoswitch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import net.elsaza.live.host.HostMain;
import net.elsaza.live.model.User;
import net.elsaza.liverig.plugin.Main;
import net.elsaza.liverig.plugin.dataquality.DataQualityService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The auto-switch and data-quality settings behind /autoSwitch, of the plugin started in the host
 * stand-in, over HTTP on loopback.
 */
@Timeout(60)
class AutoSwitchConfigTest {
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    @Test
    void configIsReadAndWrittenWithTheDataQualityParameters(@TempDir Path extensions) throws Exception {
        try (HostMain host = HostMain.start(Collections.singletonList(Main.class.getName()), extensions, 0, "admin", "secret")) {
            User highFrequency = new User(100, "hf", "secret", false);
            highFrequency.getPermissions().add("MANAGE_HIGH_FREQUENCY_DATA");
            host.live().data().getContext().save(highFrequency);
            host.live().data().getContext().save(new User(101, "plain", "secret", false));
            AutoSwitchService autoSwitch = host.live().system().getPluginService(AutoSwitchService.class);
            DataQualityService dataQuality = host.live().system().getPluginService(DataQualityService.class);
            AtomicInteger changes = new AtomicInteger();
            dataQuality.registerObserver(host.live(), changes::incrementAndGet);

            // Nothing stored: the defaults, auto-switch on with annotations and two-minute thresholds.
            JsonObject defaults = json(call(host, "GET", null, "admin"));
            assertFalse(defaults.getAsJsonObject("autoSwitchParameters").get("disable").getAsBoolean());
            assertEquals(120000, defaults.getAsJsonObject("dataQualityParameters").get("minimumTimeForGapInMilliseconds").getAsInt());

            assertEquals(204, call(host, "PUT", "{\"autoSwitchParameters\": {\"disable\": true, \"disableAnnotation\": true},"
                    + " \"dataQualityParameters\": {\"minimumTimeForGapInMilliseconds\": 30000}}", "hf").statusCode());
            JsonObject saved = json(call(host, "GET", null, "hf"));
            assertTrue(saved.getAsJsonObject("autoSwitchParameters").get("disableAnnotation").getAsBoolean());
            assertEquals(30000, saved.getAsJsonObject("dataQualityParameters").get("minimumTimeForGapInMilliseconds").getAsInt());
            assertTrue(autoSwitch.isDisable());
            assertFalse(autoSwitch.shouldCreateAnnotation());
            assertEquals(30000, dataQuality.minimumTimeForGapInMilliseconds());
            assertEquals(120000, dataQuality.minimumTimeForRestoreInMilliseconds());
            assertEquals(1, changes.get());

            // A body without data-quality parameters puts them back to their defaults.
            assertEquals(204, call(host, "PUT", "{\"autoSwitchParameters\": {\"disable\": false}}", "admin").statusCode());
            assertFalse(autoSwitch.isDisable());
            assertEquals(120000, dataQuality.minimumTimeForGapInMilliseconds());
            assertEquals(2, changes.get());

            assertEquals(403, call(host, "GET", null, "plain").statusCode());
            assertEquals(403, call(host, "PUT", "{\"autoSwitchParameters\": {\"disable\": true}}", "plain").statusCode());
            assertFalse(autoSwitch.isDisable());
        }
    }

    private static JsonObject json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Calls autoSwitch/config as the user, whose password is "secret".
     */
    private static HttpResponse<String> call(HostMain host, String method, String json, String user) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.baseUrl() + "autoSwitch/config"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, json != null ? HttpRequest.BodyPublishers.ofString(json) : HttpRequest.BodyPublishers.noBody())
                .timeout(Duration.ofSeconds(10))
                .build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }
}
