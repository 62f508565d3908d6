/*
 * Checks the PI fetcher plugin against a PI Web API stub, both end to end through a running host
 * and by driving its classes directly. The static stub and host are started once in startPlugin,
 * shared by every test and closed in stop. The end-to-end tests let the plugin fetch on its own
 * timer and then poll host storage through stored. The direct tests build a PIFetcher, a WebId
 * lookup or a SendToLive by hand and record what they hand on with the Items and Delays doubles.
 */
package net.elsaza.liverig.plugin.pifetcher;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.elsaza.live.Event;
import net.elsaza.live.EventIterator;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.LiveJson;
import net.elsaza.live.StorageQuery;
import net.elsaza.live.StorageQueryOptions;
import net.elsaza.live.host.HostMain;
import net.elsaza.liverig.plugin.curves.Curve;
import net.elsaza.liverig.plugin.curves.StandardCurves;
import net.elsaza.liverig.plugin.settings.CurvesSettings;
import net.elsaza.liverig.util.httpclient.HttpClientFactory;
import net.elsaza.pistub.PIWebApiStub;

import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class PIFetcherTest {
    /**
     * Fixed clock value in milliseconds; the direct tests pass it as the fetcher's now, so their
     * fetch windows and expected timestamps are exact.
     */
    private static final long T0 = 1_700_000_000_000L;
    private static PIWebApiStub pi;
    private static HostMain host;

    /**
     * The plugin in the host's part, with one PI fetcher instance: point A (found by its path)
     * and point B (a WebId the server does not know).
     */
    @BeforeAll
    static void startPlugin(@TempDir Path extensions) throws Exception {
        // P1 and P3 both have names starting with ROP, so the getpoints name filter ROP* picks
        // exactly those two; P2 is there only so that something fails to match.
        pi = new PIWebApiStub(0).dataServer("S1", "\\\\PI").point("P1", "\\\\PI\\ROP").point("P2", "\\\\PI\\WOB")
                .point("P3", "\\\\PI\\ROP2");
        // The path is escaped twice: the Java literal yields \\\\PI\\ROP in the JSON, which parses
        // to \\PI\ROP, the path of P1. Point B names the WebId NOPE, which the stub does not know,
        // so each fetch for B fails. The 100 ms intervals keep fetch cycles short enough for
        // stored to see results within its deadline.
        Files.write(extensions.resolve("pifetcher.json"), ("{\"typename\": \"liverig-pifetcher\", \"qualifier\": \"pi\", \"config\": {"
                + "\"uri\": \"" + pi.uri() + "\", \"event_type\": \"pi data\", \"fetch_interval\": 100, \"retry_interval\": 100,"
                + "\"points\": [{\"path\": \"\\\\\\\\PI\\\\ROP\", \"name\": \"A\", \"mnemonic\": \"ROP\", \"well\": \"W1\", \"rig\": \"R1\", \"uom\": \"m/h\"},"
                + " {\"webid\": \"NOPE\", \"name\": \"B\", \"mnemonic\": \"WOB\", \"well\": \"W1\"}]}}").getBytes(StandardCharsets.UTF_8));
        // The admin and secret given here are the credentials the getpoints test sends as Basic
        // auth.
        host = HostMain.start(Collections.singletonList("net.elsaza.liverig.plugin.Main"), extensions, 0, "admin", "secret");
    }

    @AfterAll
    static void stop() {
        // host stays null if HostMain.start threw in startPlugin.
        if (host != null) host.close();
        pi.close();
    }

    @Test
    void aFetchCycleWithTwoPointsOneFailing() throws Exception {
        // later than the fetcher's start, whenever point A's WebId is found
        long later = System.currentTimeMillis() + 60000;
        pi.value("P1", later, 12.5).value("P1", later + 1000, 13.0);

        // The configured event_type "pi data" is stored under the type pi_data, and errors under
        // pi_data_error.
        List<Event> data = stored("pi_data", 2);
        assertEquals(Arrays.asList(later, later + 1000), data.stream().map(e -> e.get("pi_timestamp")).collect(Collectors.toList()));
        Event first = data.get(0);
        // The point's name, mnemonic, well, rig and uom from the config are copied onto each
        // event, and __src is the typename and qualifier joined by a slash.
        assertEquals(Arrays.asList(12.5, "A", "ROP", "W1", "R1", "m/h", "liverig-pifetcher/pi"),
                Arrays.asList(first.get("Value"), first.get("pi_point"), first.get("mnemonic"), first.get("well"), first.get("rig"),
                        first.get("UnitsAbbreviation"), first.get("__src")));

        // Point B fails with an HttpResponseException, the exception the Apache HTTP client uses
        // for an error status, and the error event still carries B's name and mnemonic.
        Event error = stored("pi_data_error", 1).get(0);
        assertEquals(Arrays.asList("org.apache.http.client.HttpResponseException", "B", "WOB"),
                Arrays.asList(error.get("error_class"), error.get("pi_point"), error.get("mnemonic")));
    }

    @Test
    void getpointsListsADataServersPointsOverHttp() throws Exception {
        // The username and password are empty, so the plugin reaches the stub without credentials,
        // while the nameFilter limits the listing to points whose names start with ROP.
        String form = "base=" + encode(pi.uri()) + "&path=" + encode("\\\\PI") + "&username=&password=&nameFilter=ROP*";
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.baseUrl() + "liverig-pifetcher/getpoints"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());

        // The response body serves as the failure message, so an error page is shown if the status
        // is wrong.
        assertEquals(200, response.statusCode(), response.body());
        List<?> items = (List<?>) LiveJson.fromJson(response.body(), Map.class).get("Items");
        assertEquals(Arrays.asList("P1", "P3"), items.stream().map(item -> ((Map<?, ?>) item).get("WebId")).collect(Collectors.toList()));
    }

    @Test
    void eachFetchAsksFromJustAfterTheLastItemAndReschedulesBySuccessOrFailure() throws Exception {
        // A separate stub keeps these values away from the shared one, whose P1 the plugin is
        // fetching at the same time.
        try (PIWebApiStub server = new PIWebApiStub(0).point("P1", "\\\\PI\\A");
             CloseableHttpClient http = HttpClientFactory.httpClientBuilder("", "", 5000).build()) {
            server.value("P1", T0, 1.0).value("P1", T0 + 1000, 2.0).value("P1", T0 + 2000, 3.0);
            // With a direct executor service, work handed to it runs on the calling thread, so
            // each fetcher.run() has finished its fetch before the asserts run.
            PIWebApiClient client = new PIWebApiClient(http, PIWebApiClient.baseUri(server.uri()), MoreExecutors.newDirectExecutorService());
            Items items = new Items();
            Delays delays = new Delays();

            // the first window starts just after the clock's now
            PIFetcher fetcher = new PIFetcher(client, "P1", delays, items, 15000, 5000, () -> T0);
            // The clock returns T0, so the item at T0 is left out and only those at T0+1000 and
            // T0+2000 come back.
            fetcher.run();
            assertEquals(Arrays.asList(T0 + 1000, T0 + 2000), items.timestamps());

            // Cleared so the next assert sees only the second run's items.
            items.entered.clear();
            server.value("P1", T0 + 3000, 4.0);
            // The second window starts just after T0+2000, the last item handed over, so only the
            // new item at T0+3000 is returned.
            fetcher.run();
            assertEquals(Arrays.asList(T0 + 3000), items.timestamps());
            assertEquals(4.0, items.entered.get(0).get("Value"));

            // Shares delays with the earlier fetcher, so the list below records all three
            // reschedules in order.
            new PIFetcher(client, "NOPE", delays, items, 15000, 5000, () -> T0).run();
            assertEquals(1, items.failures.size());
            // Each of the two successful runs asked for the 15000 ms fetch interval, and the
            // failed run asked for the 5000 ms retry interval.
            assertEquals(Arrays.asList(15000L, 15000L, 5000L), delays.delays);
        }
    }

    @Test
    void aWebIdLookupByPathIsRetriedUntilThePointExists() throws Exception {
        // A real scheduler is needed here, since the lookup retries on a timer instead of being
        // run by hand.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        try (PIWebApiStub server = new PIWebApiStub(0);
             CloseableHttpClient http = HttpClientFactory.httpClientBuilder("", "", 5000).build()) {
            PIWebApiClient client = new PIWebApiClient(http, PIWebApiClient.baseUri(server.uri()), MoreExecutors.newDirectExecutorService());
            // The 50 ms retry interval gives several failed lookups within the 300 ms sleep below.
            PIFetcherExtensionConfig config = LiveJson.fromJson("{\"webid_retry_interval\": 50}", PIFetcherExtensionConfig.class);
            PIFetcherExtensionConfig.Point point = LiveJson.fromJson("{\"path\": \"\\\\\\\\PI\\\\B\"}", PIFetcherExtensionConfig.Point.class);

            ListenableFuture<String> webId = new PIFetcherFactory(config).fetchWebId(point, client, executor);
            // The point does not exist yet, so the future must still be pending after several
            // retries.
            Thread.sleep(300);
            assertFalse(webId.isDone());
            // Once the point exists, the next retry finds it and completes the future with the
            // WebId PB.
            server.point("PB", "\\\\PI\\B");
            assertEquals("PB", webId.get(10, TimeUnit.SECONDS));
        } finally {
            // shutdownNow cancels any retry still scheduled, even when an assert has failed.
            executor.shutdownNow();
        }
    }

    @Test
    void theNormalizedCopyIsConvertedToTheStandardCurveAndDroppedOutOfRange() {
        List<Object[]> entered = new ArrayList<>();
        // Only getCurve is used by SendToLive in this test; it maps ROP to a curve in m/h and
        // every other mnemonic to no curve.
        StandardCurves curves = new StandardCurves() {
            @Override
            public CurvesSettings<Curve> curvesSettings() {
                return null;
            }

            @Override
            public Map<?, ?> saveToSettings(Map<?, ?> input) {
                return null;
            }

            @Override
            public Curve getCurve(String mnemonic) {
                return "ROP".equals(mnemonic) ? new Curve("m/h", null, null, null, 1.0, 0.0, 100.0) : null;
            }
        };
        // rigId 7 decides the normalized event's type through the rigId -> "rig_" + rigId function
        // passed below.
        PIFetcherExtensionConfig.Point point = LiveJson.fromJson(
                "{\"name\": \"A\", \"mnemonic\": \"ROP\", \"well\": \"W1\", \"rig\": \"R1\", \"rigId\": \"7\", \"uom\": \"ft/h\"}",
                PIFetcherExtensionConfig.Point.class);
        PIFetcher.SendToLive send = new PIFetcher.SendToLive((type, source, event) -> entered.add(new Object[]{type, event}),
                "pi data", new ExtensionQualifier("liverig-pifetcher", "pi"), point, curves, rigId -> "rig_" + rigId, false);

        send.process(item(T0, 10.0));
        send.process(item(T0 + 1000, 1000.0));
        send.processFailure(new IOException("down"));

        // The 10 ft/h item gives a raw pi_data event and a normalized rig_7 event. The 1000 ft/h
        // item gives only its raw event, the normalized copy being dropped as out of range. The
        // failure gives one pi_data_error.
        assertEquals(Arrays.asList("pi_data", "rig_7", "pi_data", "pi_data_error"),
                entered.stream().map(e -> e[0]).collect(Collectors.toList()));
        // The raw event keeps the configured uom ft/h, while the normalized copy below carries the
        // curve's m/h.
        Map<?, ?> raw = (Map<?, ?>) entered.get(0)[1];
        assertEquals(Arrays.asList("A", "ROP", "W1", "R1", "ft/h"),
                Arrays.asList(raw.get("pi_point"), raw.get("mnemonic"), raw.get("well"), raw.get("rig"), raw.get("UnitsAbbreviation")));
        Map<?, ?> normalized = (Map<?, ?>) entered.get(1)[1];
        // 10 ft/h is expected as 3.0 in m/h, and both index timestamps are the item's
        // pi_timestamp.
        assertEquals(Arrays.asList("ROP", "m/h", 3.0, T0, T0),
                Arrays.asList(normalized.get("mnemonic"), normalized.get("uom"), normalized.get("value"),
                        normalized.get("index_timestamp"), normalized.get("adjusted_index_timestamp")));
        Map<?, ?> error = (Map<?, ?>) entered.get(3)[1];
        assertEquals(Arrays.asList(IOException.class.getName(), "down", "A"),
                Arrays.asList(error.get("error_class"), error.get("error_message"), error.get("pi_point")));
    }

    /** Waits until the host stores at least count events of the type, and returns them. */
    private static List<Event> stored(String type, int count) throws InterruptedException {
        // After the 10 s deadline the events found so far are returned even if there are fewer,
        // and the caller's assert then fails.
        long end = System.currentTimeMillis() + 10000;
        List<Event> events = new ArrayList<>();
        while (events.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // Each query returns every stored event of the type from time 0, so the list is
            // rebuilt rather than appended to.
            events.clear();
            EventIterator iterator = host.live().engine().getMainStorage()
                    .query(new StorageQuery(type), 0, Long.MAX_VALUE, new StorageQueryOptions());
            while (iterator.moveNext()) events.add(iterator.current());
        }
        return events;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * Builds an item shaped like a fetched one: the PI timestamp under PIFetcher.PI_TIMESTAMP and
     * the reading under Value.
     */
    private static Map<String, Object> item(long timestamp, double value) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put(PIFetcher.PI_TIMESTAMP, timestamp);
        item.put("Value", value);
        return item;
    }

    /** Keeps what a fetcher hands over. */
    static class Items implements PIFetcher.ItemProcessor {
        final List<Map<String, Object>> entered = new ArrayList<>();
        final List<Throwable> failures = new ArrayList<>();

        @Override
        public void process(Map<String, Object> item) {
            entered.add(item);
        }

        @Override
        public void processFailure(Throwable throwable) {
            failures.add(throwable);
        }

        /**
         * Returns the timestamps in the order the items were handed over.
         */
        List<Object> timestamps() {
            return entered.stream().map(item -> item.get(PIFetcher.PI_TIMESTAMP)).collect(Collectors.toList());
        }
    }

    /** Keeps the delays a fetcher asks for instead of running it again. */
    static class Delays extends ScheduledThreadPoolExecutor {
        final List<Long> delays = new ArrayList<>();

        Delays() {
            // One core thread is enough, since the overridden schedule never hands work to the
            // pool.
            super(1);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            // Stored in milliseconds whatever unit the fetcher used, so the test can compare plain
            // numbers.
            delays.add(unit.toMillis(delay));
            // Nothing is scheduled, so the fetcher never runs again by itself and each run happens
            // only when the test calls it.
            return null;
        }
    }
}
