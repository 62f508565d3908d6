package net.elsaza.liverig.plugin.talvitro;

import static net.elsaza.liverig.plugin.util.DateTimeKt.printDateTime;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Holder;

import net.elsaza.live.Event;
import net.elsaza.live.EventIterator;
import net.elsaza.live.EventLobby;
import net.elsaza.live.StorageQuery;
import net.elsaza.live.StorageQueryOptions;
import net.elsaza.live.host.HostMain;
import net.elsaza.liverig.plugin.curves.StandardCurves;
import net.elsaza.liverig.talvitro.TALVITROClientFacade;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.ApiVers;
import net.elsaza.liverig.talvitro.objects.CapClient;
import net.elsaza.liverig.talvitro.objects.LogDateTimeIndex;
import net.elsaza.liverig.talvitro.objects.TrajectoryData;
import net.elsaza.liverig.talvitro.objects.WellUidName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.talvitro.wsdl._120.StoreSoapPort;

/**
 * The liverig-talvitro output as the host starts it with the plugin and the wells plugin: a store
 * instance that answers from the host's events, and a sender instance that sends new log rows to a
 * liverig-generic-talvitro instance, all over SOAP on loopback.
 */
@Timeout(120)
class TALVITROExtensionTest {
    private static final TalvitroFilters NO_FILTERS = new TalvitroFilters();
    private static final long BASE = System.currentTimeMillis() - 600_000;

    @TempDir
    static Path extensions;
    private static HostMain host;
    private static String store;

    @BeforeAll
    static void start() throws Exception {
        store = "http://127.0.0.1:" + freePort() + "/store";
        String remote = "http://127.0.0.1:" + freePort() + "/remote";
        write("1-remote", "liverig-generic-talvitro", "{\"endpoint\": \"" + remote + "\", \"anonymous\": true, \"logs\": [{"
                + "\"nameWell\": \"Rig A\", \"nameWellbore\": \"wellbore rig a\", \"name\": \"log rig a\","
                + " \"event_type\": \"remote_rig_a\", \"event_mode\": \"value\", \"event_uom\": true,"
                + " \"indexType\": \"date time\", \"indexCurve\": \"TIME\", \"curves\": {"
                + "\"TIME\": {\"unit\": \"ms\", \"typeLogData\": \"date time\"}, \"ROP\": {\"unit\": \"m/h\", \"typeLogData\": \"double\"}}}]}");
        write("2-store", "liverig-talvitro", "{\"endpoint\": \"" + store + "\", \"users\": {\"reader\": {\"password\": \"secret\"}},"
                + " \"wells\": [{\"name\": \"Rig A\", \"event_type\": \"rig_a\"},"
                + " {\"name\": \"Rig B\", \"event_type\": \"rig_b\", \"wellbores\": [{\"name\": \"WB1\", \"objects\": ["
                + "{\"type\": \"message\", \"name\": \"Alarms\", \"eventType\": \"rig_b_msg\"},"
                + " {\"type\": \"trajectory\", \"name\": \"Survey\", \"eventType\": \"rig_b_traj\"}]}]}]}");
        write("3-sender", "liverig-talvitro", "{\"mode\": \"sender\", \"endpoint\": \"" + remote + "\","
                + " \"sender_interval\": 500, \"sender_delay\": 1, \"wells\": [{\"name\": \"Rig A\", \"event_type\": \"rig_a\"}]}");
        host = HostMain.start(List.of("net.elsaza.liverig.plugin.Main", "net.elsaza.liverig.plugin.wells.WellsPlugin"),
                extensions, 0, null, null);
        host.live().system().getPluginService(StandardCurves.class)
                .saveToSettings(Map.of("ROP", Map.of("unit", "m/h")));

        // the sender follows rig_a from its first run on, which it reports as having nothing to send
        awaitEvents("talvitro_sender_event", 1);
        EventLobby lobby = host.live().engine().getEventLobby();
        for (int i = 0; i < 3; i++)
            lobby.enter("rig_a", "test", Map.of("index_timestamp", BASE + 100 * i, "mnemonic", "ROP", "value", 30.0 * (i + 1), "uom", "ft/h"));
        lobby.enter("rig_b_msg", "test", Map.of("liverig__timestamp", BASE, "uid", "m1", "name", "Kick",
                "typeMessage", "alarm", "messageText", "Pit gain", "md", Map.of("value", 1500.0, "uom", "m")));
        for (int i = 1; i <= 2; i++)
            // md.value is what the query's "@set md->value# as {md.value}" gives
            lobby.enter("rig_b_traj", "test", Map.of("uid", "s" + i, "dTimStn", printDateTime(BASE), "typeTrajStation", "MWD",
                    "md", Map.of("value", 100.0 * i, "uom", "m"), "md.value", 100.0 * i, "incl", Map.of("value", 1.5, "uom", "dega")));
    }

    @AfterAll
    static void stop() {
        if (host != null)
            host.close();
    }

    @Test
    void storeAnswersFromTheHostEvents() throws Exception {
        TALVITROClientFacade facade = new TALVITROClientFacade(store, "reader", "secret", new CapClient(ApiVers.TALVITRO_131));
        assertEquals("liverig", facade.getCap().get(0).getName());
        List<String> wells = new ArrayList<>();
        for (WellUidName well : facade.listWells(NO_FILTERS))
            wells.add(well.getUid());
        assertEquals(List.of("rig-a", "rig-b"), wells);
        assertEquals("wellbore-rig-a", facade.listWellbores("rig-a").get(0).getUid());
        assertEquals("log-rig-a", facade.listLogs("rig-a", "wellbore-rig-a", NO_FILTERS).get(0).getUid());

        LogDateTimeIndex range = new LogDateTimeIndex();
        range.setStartDateTimeIndex(printDateTime(BASE + 100));
        range.setEndDateTimeIndex(printDateTime(BASE + 200));
        List<Map<String, Object>> rows = facade.getLogData("rig-a", "wellbore-rig-a", "log-rig-a", NO_FILTERS, range).getData();
        assertEquals(2, rows.size());
        assertEquals(18.288, (Double) rows.get(0).get("ROP"), 1e-9);
        assertEquals(27.432, (Double) rows.get(1).get("ROP"), 1e-9);

        assertEquals("m1", facade.getMessage("rig-b", "wellbore-wb1", "m1").getHeader().getUid());
        TrajectoryData trajectory = facade.getTrajectoryData("rig-b", "wellbore-wb1", "trajectory-survey", NO_FILTERS, null, false);
        assertEquals(2, trajectory.getData().size());
        assertEquals(200.0, trajectory.getData().get(1).getMd());

        StoreSoapPort port = facade.getPort();
        assertEquals("1.3.1.1", port.wmlsGetVersion());
        Holder<String> message = new Holder<>();
        assertEquals((short) -199, port.wmlsAddToStore("log", "<logs/>", "", "", message));
        assertEquals((short) -204, port.wmlsUpdateInStore("log", "<logs/>", "", "", message));
        assertEquals((short) -204, port.wmlsDeleteFromStore("log", "<logs/>", "", "", message));
    }

    @Test
    void senderSendsTheNewRowsToTheRemoteStore() throws Exception {
        List<Event> events = awaitEvents("remote_rig_a", 6);
        List<Double> rop = new ArrayList<>();
        for (Event event : events) {
            if ("ROP".equals(event.get("mnemonic"))) {
                rop.add((Double) event.get("value"));
                assertEquals("m/h", event.get("uom"));
            }
        }
        assertEquals(3, rop.size());
        for (int i = 0; i < 3; i++)
            assertEquals(9.144 * (i + 1), rop.get(i), 1e-9);
        assertEquals(BASE + 200, events.get(events.size() - 1).get("index_timestamp"));
    }

    private static List<Event> awaitEvents(String eventType, int count) throws Exception {
        while (true) {
            List<Event> events = new ArrayList<>();
            try (EventIterator it = host.live().engine().getMainStorage()
                    .query(new StorageQuery(eventType), 0, Long.MAX_VALUE, new StorageQueryOptions())) {
                while (it.moveNext())
                    events.add(it.current());
            }
            if (events.size() >= count)
                return events;
            Thread.sleep(100);
        }
    }

    private static void write(String name, String typename, String config) throws IOException {
        Files.write(extensions.resolve(name + ".json"), ("{\"typename\": \"" + typename + "\", \"qualifier\": \"" + name
                + "\", \"config\": " + config + "}").getBytes());
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
