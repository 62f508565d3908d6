package net.elsaza.liverig.plugin.generic_talvitro;

import static net.elsaza.liverig.plugin.HostTests.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.WebServiceException;

import net.elsaza.live.Event;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.LiveJson;
import net.elsaza.live.host.HostMain;
import net.elsaza.liverig.talvitro.TALVITROClientFacade;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.ApiVers;
import net.elsaza.liverig.talvitro.objects.CapClient;
import net.elsaza.liverig.talvitro.objects.CapServer;
import net.elsaza.liverig.talvitro.objects.LogHeader;
import net.elsaza.liverig.talvitro.objects.WellUidName;
import net.elsaza.liverig.talvitro.objects.WellboreUidName;
import net.elsaza.liverig.talvitro.server.Log;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The liverig-generic-talvitro input as the host starts it with the plugin: a SOAP store on
 * loopback whose updates become lobby events; and the rules that turn rows into events.
 */
@Timeout(120)
class GenericTALVITROExtensionTest {
    private static final TalvitroFilters NO_FILTERS = new TalvitroFilters();
    private static final String DEPTH_LOG = "{\"nameWell\": \"Well 1\", \"nameWellbore\": \"Wellbore 1\", \"name\": \"Log 1\","
            + " \"event_type\": \"depth_data\", \"event_mode\": \"row\", \"event_uom\": true,"
            + " \"indexType\": \"measured depth\", \"indexCurve\": \"DEPTH\", \"extra\": {\"source\": \"test\"},"
            + " \"curves\": {\"DEPTH\": {\"unit\": \"m\", \"typeLogData\": \"double\"}, \"GR\": {\"unit\": \"gAPI\", \"typeLogData\": \"double\"}}}";

    @Test
    void storesUpdatesFromASoapClientAsEvents(@TempDir Path extensions) throws Exception {
        String address = "http://127.0.0.1:" + freePort() + "/generic";
        Files.write(extensions.resolve("generic.json"), ("{\"typename\": \"liverig-generic-talvitro\", \"qualifier\": \"in\","
                + " \"config\": {\"endpoint\": \"" + address + "\", \"users\": {\"reader\": {\"password\": \"secret\"}},"
                + " \"logs\": [" + DEPTH_LOG + "]}}").getBytes());
        try (HostMain host = HostMain.start(List.of("net.elsaza.liverig.plugin.Main"), extensions, 0, null, null)) {
            TALVITROClientFacade facade = new TALVITROClientFacade(address, "reader", "secret", new CapClient(ApiVers.TALVITRO_141));

            CapServer cap = facade.getCap().get(0);
            assertEquals("liverig", cap.getName());
            assertEquals(List.of("log"), cap.getFunctions().get("UpdateInStore"));
            List<WellUidName> wells = facade.listWells(NO_FILTERS);
            assertEquals("well-1", wells.get(0).getUid());
            assertEquals("Well 1", wells.get(0).getName());
            List<WellboreUidName> wellbores = facade.listWellbores("well-1");
            assertEquals("wellbore-1", wellbores.get(0).getUid());
            assertEquals("log-1", facade.listLogs("well-1", "wellbore-1", NO_FILTERS).get(0).getUid());

            LogHeader header = (LogHeader) facade.getLogHeader("well-1", "wellbore-1", "log-1", NO_FILTERS);
            assertEquals("DEPTH", header.getIndexCurve());
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("DEPTH", 100.5);
            row.put("GR", 50.0);
            facade.appendLogData(header, List.of(row));

            List<Event> events = stored(host, "depth_data");
            assertEquals(1, events.size());
            Event event = events.get(0);
            assertEquals("liverig-generic-talvitro/in", event.get("__src"));
            assertEquals("Log 1", event.get("log_name"));
            assertEquals(100.5, event.get("index_value"));
            assertEquals("m", event.get("index_uom"));
            assertNull(event.get("index_timestamp"));
            assertEquals("test", event.get("source"));
            assertEquals(Map.of("value", 50.0, "uom", "gAPI"), event.get("GR"));

            // A 1.3.1 update whose curves carry no unit takes the configured ones.
            new TALVITROClientFacade(address, "reader", "secret", new CapClient(ApiVers.TALVITRO_131)).getClient().updateInStore("log",
                    "<logs xmlns=\"http://www.talvitro.org/schemas/131\" version=\"1.3.1.1\"><log uidWell=\"well-1\" uidWellbore=\"wellbore-1\" uid=\"log-1\">"
                    + "<logCurveInfo><mnemonic>DEPTH</mnemonic><columnIndex>1</columnIndex></logCurveInfo>"
                    + "<logCurveInfo><mnemonic>GR</mnemonic><columnIndex>2</columnIndex></logCurveInfo>"
                    + "<logData><data>101.5,60</data></logData></log></logs>", "");
            Event unitless = stored(host, "depth_data").get(1);
            assertEquals("m", unitless.get("index_uom"));
            assertEquals(Map.of("value", 60.0, "uom", "gAPI"), unitless.get("GR"));
            // So does a 1.4.1 update whose logData has no unitList.
            facade.getClient().updateInStore("log",
                    "<logs xmlns=\"http://www.talvitro.org/schemas/1series\" version=\"1.4.1.1\"><log uidWell=\"well-1\" uidWellbore=\"wellbore-1\" uid=\"log-1\">"
                    + "<logData><mnemonicList>DEPTH,GR</mnemonicList><data>102.5,70</data></logData></log></logs>", "");
            assertEquals(Map.of("value", 70.0, "uom", "gAPI"), stored(host, "depth_data").get(2).get("GR"));

            TALVITROClientFacade intruder = new TALVITROClientFacade(address, "reader", "wrong", new CapClient(ApiVers.TALVITRO_141));
            WebServiceException e = assertThrows(WebServiceException.class, () -> intruder.listWells(NO_FILTERS));
            assertTrue(e.getMessage().contains("401"), e.getMessage());
        }
    }

    /**
     * VALUE mode: one event per mnemonic; values typed by typeLogData, a date time by its unit
     * ("s" truncates to seconds), unparsable text kept; a unit sent with the data wins over the
     * configured one. A log with an unknown event_mode is not served.
     */
    @Test
    void turnsRowsIntoEventsByTheLogConfig() {
        String valueLog = "{\"nameWell\": \"Rig\", \"nameWellbore\": \"Rig\", \"name\": \"Time log\","
                + " \"event_type\": \"time data\", \"event_mode\": \"Value\", \"event_uom\": false,"
                + " \"indexType\": \"date time\", \"indexCurve\": \"TIME\", \"curves\": {"
                + " \"TIME\": {\"unit\": \"s\", \"typeLogData\": \"date time\"}, \"N\": {\"typeLogData\": \"long\"},"
                + " \"X\": {\"unit\": \"m\", \"typeLogData\": \"double\"}}}";
        String badLog = DEPTH_LOG.replace("\"row\"", "\"rows\"").replace("Well 1", "Bad");
        TALVITROExtensionConfig config = LiveJson.fromJson("{\"logs\": [" + valueLog + ", " + badLog + "]}", TALVITROExtensionConfig.class);
        List<Map<String, Object>> entered = new ArrayList<>();
        TALVITROServerConfig server = new TALVITROServerConfig(config.logs(), (type, source, event) -> {
            assertEquals("time_data", type);
            entered.add(event);
        }, new ExtensionQualifier("liverig-generic-talvitro", "in"), "1");

        List<String> wells = new ArrayList<>();
        server.getWells().forEach(well -> wells.add(well.getUid()));
        assertEquals(List.of("rig"), wells);

        Log log = server.getLog("rig", "rig", "time-log");
        Map<String, String> data = new LinkedHashMap<>();
        data.put("TIME", "2024-01-01T00:00:01.999Z");
        data.put("N", "7");
        data.put("X", "abc");
        server.appendLogData(log, Map.of("X", "ft"), data);

        assertEquals(3, entered.size());
        assertEquals(1704067201999L, entered.get(0).get("index_timestamp"));
        assertEquals(1704067201L, entered.get(0).get("value"));
        assertEquals(7L, entered.get(1).get("value"));
        assertEquals("", entered.get(1).get("uom"));
        assertEquals("abc", entered.get(2).get("value"));
        assertEquals("ft", entered.get(2).get("uom"));
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
