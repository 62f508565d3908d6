/*
 * Checks the REST sender plugin, which posts queried events as JSON batches to an HTTP endpoint
 * and retries batches that fail. Receiver is a loopback server whose first answers can refuse a
 * post or drop the connection. One test runs the sender through a host with a plugin config. The
 * others feed a RestSender directly through its QueryListener and run it on a thread until a
 * DestroyInfo ends it, then compare the posted values.
 */
package net.elsaza.liverig.plugin.restsender;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.elsaza.live.DestroyInfo;
import net.elsaza.live.EndHistoryInfo;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.live.host.HostMain;
import net.elsaza.liverig.util.httpclient.HttpClientFactory;

import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RestSenderTest {

    @Test
    void aSendThroughThePluginRetriesARefusedBatch(@TempDir Path extensions) throws Exception {
        // The first post is refused with 503, and every later one is accepted.
        try (Receiver receiver = new Receiver(503)) {
            // Only ROP and WOB are listed as curves, and batch_limit caps each post at two events.
            Files.write(extensions.resolve("restsender.json"), ("{\"typename\": \"liverig-restsender\", \"qualifier\": \"rest\", \"config\": {"
                    + "\"uri\": \"" + receiver.uri() + "\", \"retry_interval\": 100, \"batch_limit\": 2,"
                    + "\"wells\": [{\"event_type\": \"rig_data\"}], \"curves\": [\"ROP\", \"WOB\"]}}").getBytes(StandardCharsets.UTF_8));
            try (HostMain host = HostMain.start(Collections.singletonList("net.elsaza.liverig.plugin.Main"), extensions, 0, "admin", "secret")) {
                QueryEvent rows = events(1, 2, 3, 4);
                // The third row becomes DEPTH, a mnemonic outside the configured curves, so the
                // value 3.0 is expected not to be sent.
                rows.get(2).put("mnemonic", "DEPTH");
                for (Map<String, Object> row : rows)
                    host.live().engine().getEventLobby().enter("rig_data", "test", row);

                List<Object> sent = new ArrayList<>();
                // Each await waits for one more accepted post, and the loop ends once three values
                // are in or 10 s pass without a post.
                while (sent.size() < 3 && receiver.await(1))
                    sent = receiver.acceptedValues().stream().flatMap(List::stream).collect(Collectors.toList());
                assertEquals(Arrays.asList(1.0, 2.0, 4.0), sent);
                // Every request but one was accepted, which means the refused batch was sent once
                // more instead of being dropped.
                assertEquals(receiver.accepted.size() + 1, receiver.requests.get(), "one refused post");
            }
        }
    }

    @Test
    void aRefusedOrBrokenBatchIsResentWholeBeforeLaterEvents() throws Exception {
        // the first post gets no answer at all, the second a 503, the rest 200
        try (Receiver receiver = new Receiver(-1, 503);
             CloseableHttpClient http = HttpClientFactory.httpClientBuilder("", "", 5000).build()) {
            // By the expected batches, the third argument bounds the queue and the fourth caps a
            // batch at two events.
            RestSender sender = new RestSender(http, receiver.uri(), 10, 2, 50);
            QueryListener listener = sender.listener();
            listener.onEvent(events(1, 2, 3, 4, 5), false);
            // The DestroyInfo is queued behind the five events, so the sender posts them all
            // before it stops.
            listener.onControl(new DestroyInfo());
            run(sender);

            // Five requests: the dropped first post and the 503 both carried [1, 2], which then
            // goes through on the third try, followed by [3, 4] and [5].
            assertEquals(5, receiver.requests.get());
            assertEquals(Arrays.asList(Arrays.asList(1.0, 2.0), Arrays.asList(3.0, 4.0), Arrays.asList(5.0)),
                    receiver.acceptedValues());
        }
    }

    @Test
    void realtimeDropsWhenTheQueueIsFullWhileHistoryWaits() throws Exception {
        try (Receiver receiver = new Receiver();
             CloseableHttpClient http = HttpClientFactory.httpClientBuilder("", "", 5000).build()) {
            // A queue of one event: after EndHistoryInfo the events are realtime, so the second
            // one is dropped rather than waited for.
            RestSender realtime = new RestSender(http, receiver.uri(), 1, 10, 50);
            QueryListener listener = realtime.listener();
            listener.onControl(new EndHistoryInfo());
            listener.onEvent(events(1, 2), true);
            Thread thread = start(realtime);
            listener.onControl(new DestroyInfo());
            thread.join(10000);
            assertEquals(Arrays.asList(Arrays.asList(1.0)), receiver.acceptedValues());

            // Cleared so the history part compares only its own posts.
            receiver.accepted.clear();
            RestSender history = new RestSender(http, receiver.uri(), 1, 10, 50);
            QueryListener historyListener = history.listener();
            // History events wait for room in the full queue, so they are entered on their own
            // thread to keep the test from blocking.
            Thread producer = start(() -> {
                try {
                    historyListener.onEvent(events(3, 4), false);
                    historyListener.onControl(new DestroyInfo());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // After 300 ms the producer must still be blocked on the queue.
            producer.join(300);
            assertTrue(producer.isAlive(), "a full queue holds history back");
            // Running the sender drains the queue, which lets the producer finish entering events
            // and then destroy the query.
            run(history);
            assertEquals(Arrays.asList(3.0, 4.0),
                    receiver.acceptedValues().stream().flatMap(List::stream).collect(Collectors.toList()));
        }
    }

    static QueryEvent events(int... values) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int value : values) {
            Map<String, Object> row = new LinkedHashMap<>();
            // The timestamp is a fixed base plus the value, so rows keep their order and stay
            // distinct.
            row.put("timestamp", 1_700_000_000_000L + value);
            row.put("mnemonic", "ROP");
            row.put("value", (double) value);
            row.put("uom", "m/h");
            rows.add(row);
        }
        return new QueryEvent(rows);
    }

    private static Thread start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // Daemon threads so that a thread still stuck after a failed test does not keep the JVM
        // alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void run(RestSender sender) throws InterruptedException {
        Thread thread = start(sender);
        thread.join(10000);
        // join waits at most 10 s, so a sender still running after that fails here instead of
        // hanging the test.
        assertFalse(thread.isAlive(), "the sender stops after the query is destroyed");
    }

    /**
     * An HTTP server on loopback that records the bodies posted to it. The first answers are the
     * given statuses (-1: close the connection without an answer), then 200.
     */
    static class Receiver implements AutoCloseable {
        /**
         * Counts every request, including refused and dropped ones.
         */
        final AtomicInteger requests = new AtomicInteger();
        final BlockingQueue<String> accepted = new LinkedBlockingQueue<>();
        private final Deque<Integer> answers;
        private final HttpServer server;

        Receiver(Integer... answers) throws IOException {
            this.answers = new ArrayDeque<>(Arrays.asList(answers));
            // Port 0 lets the system choose a free port, which uri() then reads back.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                // The body is read before answering, and requests is counted before the status is
                // chosen.
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                requests.incrementAndGet();
                // Once the scripted statuses are used up, poll returns null and the answer is 200.
                Integer status = this.answers.poll();
                if (status == null) status = 200;
                if (status == 200) {
                    accepted.add(body);
                    // Releases one permit for each accepted post, which await then consumes.
                    posted.release();
                }
                // A length of -1 sends no body, and a status of -1 skips the headers, so close
                // drops the connection without an answer.
                if (status > 0) exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            server.start();
        }

        URI uri() {
            // The context at / matches the /data path, so any path posted to this server is
            // recorded.
            return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/data");
        }

        /** The accepted posts, each as the list of its "value" fields. */
        @SuppressWarnings("unchecked")
        List<List<Object>> acceptedValues() {
            List<List<Object>> posts = new ArrayList<>();
            for (String body : accepted) {
                // Gson reads untyped JSON numbers as Double, which is why the tests expect 1.0
                // rather than 1.
                List<Map<String, Object>> rows = new Gson().fromJson(body, List.class);
                posts.add(rows.stream().map(row -> row.get("value")).collect(Collectors.toList()));
            }
            return posts;
        }

        /**
         * Declared after the constructor, but field initializers run before the constructor body,
         * so the handler never sees it null.
         */
        private final Semaphore posted = new Semaphore(0);

        /** Waits for more accepted posts; false after 10 s without. */
        boolean await(int count) throws InterruptedException {
            // Takes count permits at once, so it succeeds only once that many more posts have been
            // accepted.
            return posted.tryAcquire(count, 10, TimeUnit.SECONDS);
        }

        @Override
        public void close() {
            // Stops at once without waiting for exchanges in progress.
            server.stop(0);
        }
    }
}
