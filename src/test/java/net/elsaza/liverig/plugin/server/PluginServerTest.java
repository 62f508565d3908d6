package net.elsaza.liverig.plugin.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.elsaza.live.Live;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.live.host.HostMain;
import net.elsaza.liverig.client.Client;
import net.elsaza.liverig.client.Connection;
import net.elsaza.liverig.client.FileSystemStorage;
import net.elsaza.liverig.client.InetSocketAddressFactory;
import net.elsaza.liverig.client.Main;
import net.elsaza.liverig.metadata.Metadata;
import net.elsaza.liverig.protocol.Components;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin started in the host stand-in with a liverig-server extension, and the collector
 * client sending to it on loopback.
 */
@Timeout(60)
class PluginServerTest {

    @TempDir
    Path tmp;

    /** Starts the plugin with one liverig-server instance that knows peer rig1 (password secret). */
    private HostMain startPlugin(int port) throws Exception {
        Path extensions = Files.createDirectories(tmp.resolve("extensions"));
        Path state = Files.createDirectories(tmp.resolve("server-state"));
        String config = "{\"typename\": \"liverig-server\", \"qualifier\": \"main\", \"config\": {"
                + "\"listen_address\": \"127.0.0.1\", \"listen_port\": " + port + ", "
                + "\"state_path\": \"" + state.toString().replace("\\", "\\\\") + "\", "
                + "\"hello_timeout\": 2000, "
                + "\"peers\": {\"rig1\": {\"password\": \"secret\"}}}}";
        Files.write(extensions.resolve("server.json"), config.getBytes(StandardCharsets.UTF_8));
        return HostMain.start(Collections.singletonList(net.elsaza.liverig.plugin.Main.class.getName()),
                extensions, 0, null, null);
    }

    /** Follows the lobby for events matching the filter. */
    private static List<Map<String, Object>> follow(Live live, String filter) {
        List<Map<String, Object>> rows = new CopyOnWriteArrayList<>();
        live.engine().runQueries(new Query(filter).follow().listenWith(new QueryListener.Empty() {
            @Override
            public void onEvent(QueryEvent event, boolean history) {
                rows.addAll(event);
            }
        }));
        return rows;
    }

    private static boolean any(List<Map<String, Object>> rows, Predicate<Map<String, Object>> predicate) {
        return rows.stream().anyMatch(predicate);
    }

    private static void awaitAny(List<Map<String, Object>> rows, Predicate<Map<String, Object>> predicate)
            throws InterruptedException {
        for (int i = 0; i < 100 && !any(rows, predicate); i++)
            Thread.sleep(100);
        assertTrue(any(rows, predicate), rows.toString());
    }

    private static String channel(Map<String, Object> event, String name) {
        Object channel = event.get(name);
        return channel instanceof Map ? String.valueOf(((Map<?, ?>) channel).get("value")) : null;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private String[] clientArgs(int port, String password, int seconds) throws Exception {
        Path storage = Files.createDirectories(tmp.resolve("storage-" + password));
        Path state = Files.createDirectories(tmp.resolve("state-" + password));
        return new String[]{state.toString(), "127.0.0.1", String.valueOf(port), "rig1", password,
                storage.toString(), String.valueOf(seconds)};
    }

    @Test
    void collectorEventsReachTheLobby() throws Exception {
        int port = freePort();
        try (HostMain host = startPlugin(port)) {
            List<Map<String, Object>> reports = follow(host.live(), "liverig_server_event");
            List<Map<String, Object>> internal = follow(host.live(), "internal");

            Main.main(clientArgs(port, "secret", 5));

            awaitAny(reports, e -> "connected".equals(e.get("event")) && "rig1".equals(e.get("instance")));
            awaitAny(reports, e -> "disconnected".equals(e.get("event")) && "rig1".equals(e.get("instance")));
            awaitAny(internal, e -> e.get("liverig__metadata") instanceof Map
                    && "rig1".equals(((Map<?, ?>) e.get("liverig__metadata")).get("server_instance")));
        }
    }

    @Test
    void wrongPasswordIsReported() throws Exception {
        int port = freePort();
        try (HostMain host = startPlugin(port)) {
            List<Map<String, Object>> reports = follow(host.live(), "liverig_server_event");

            Main.main(clientArgs(port, "wrong", 1));

            awaitAny(reports, e -> "wrong_password".equals(e.get("event")) && "rig1".equals(e.get("instance")));
            assertTrue(!any(reports, e -> "connected".equals(e.get("event"))), reports.toString());
        }
    }

    /** A CSV source's row, sent as the collector program sends it, is parsed into a raw event of its rig. */
    @Test
    void csvSourceIsParsedIntoRawEvents() throws Exception {
        int port = freePort();
        try (HostMain host = startPlugin(port)) {
            List<Map<String, Object>> raw = follow(host.live(), "raw_rig1");

            Components components = new Components();
            Client client = new Client(new Main.ClientConfiguration(Files.createDirectories(tmp.resolve("state")), "rig1", "secret"),
                    new FileSystemStorage(Files.createDirectories(tmp.resolve("storage"))), components, null);
            Connection connection = client.newConnection(new InetSocketAddressFactory("127.0.0.1", port),
                    null, true, 1000, 1000, 30000);
            try {
                Metadata metadata = new Metadata();
                metadata.source_name = "mudlogger";
                metadata.source_kind = "csv";
                metadata.source_protocol_name = "csv;date_format=yyyy-MM-dd'T'HH:mm:ssXXX";
                metadata.rig_name = "rig1";
                byte[] row = "2024-05-01T10:00:00Z,1.5,,42".getBytes(StandardCharsets.ISO_8859_1);
                // Like a source, the row is sent again until one goes through: a send before the
                // server's HELLO is only stored.
                for (int i = 0; i < 50 && raw.isEmpty(); i++) {
                    client.submitEvent(metadata, row);
                    Thread.sleep(200);
                }

                awaitAny(raw, e -> "42".equals(channel(e, "CHANNEL 4")));
                Map<String, Object> event = raw.get(0);
                assertEquals("1.5", channel(event, "CHANNEL 2"));
                assertTrue(!event.containsKey("CHANNEL 3"), event.toString());
                assertEquals(1714557600000L, ((Number) event.get("liverig__index__timestamp")).longValue());
            } finally {
                connection.sendClose();
                Thread.sleep(500);
                components.shutdownExecutors();
            }
        }
    }
}
