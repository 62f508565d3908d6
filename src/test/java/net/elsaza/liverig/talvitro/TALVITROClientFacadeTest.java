package net.elsaza.liverig.talvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;

import net.elsaza.liverig.talvitro.objects.AbstractLogHeader;
import net.elsaza.liverig.talvitro.objects.ApiVers;
import net.elsaza.liverig.talvitro.objects.CapClient;
import net.elsaza.liverig.talvitro.objects.CapServer;
import net.elsaza.liverig.talvitro.objects.LogDateTimeIndex;
import net.elsaza.liverig.talvitro.objects.LogHeader;
import net.elsaza.liverig.talvitro.objects.LogIndex;
import net.elsaza.liverig.talvitro.objects.WellUidName;
import net.elsaza.liverig.talvitro.objects.WellboreUidName;
import net.elsaza.liverig.talvitro.server.Config;
import net.elsaza.liverig.talvitro.server.Curve;
import net.elsaza.liverig.talvitro.server.Log;
import net.elsaza.liverig.talvitro.server.TALVITROServer;
import net.elsaza.liverig.talvitro.server.Well;
import net.elsaza.liverig.talvitro.server.Wellbore;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The client facade against a store that TALVITROServer serves through StoreSoapPortService on
 * loopback, behind Basic authentication, over a one-log Config kept in memory.
 */
@Timeout(120)
class TALVITROClientFacadeTest {

    private static final TalvitroFilters NO_FILTERS = new TalvitroFilters();
    private static final MemoryConfig CONFIG = new MemoryConfig();
    private static Endpoint endpoint;
    private static String address;

    @BeforeAll
    static void publish() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        address = "http://127.0.0.1:" + port + "/talvitro";
        endpoint = Endpoint.create(new StoreSoapPortService(new TALVITROServer(CONFIG)));
        new BasicAuthenticationHandler("test", user -> "reader".equals(user) ? "secret" : null)
                .addToHandlerChainOf(endpoint);
        endpoint.publish(address);
    }

    @AfterAll
    static void stop() {
        endpoint.stop();
    }

    private static TALVITROClientFacade facade(ApiVers apiVers) {
        return new TALVITROClientFacade(address, "reader", "secret", new CapClient(apiVers));
    }

    @Test
    void listsReadsAndAppendsLogRows() throws Exception {
        TALVITROClientFacade facade = facade(ApiVers.TALVITRO_141);

        List<CapServer> caps = facade.getCap();
        assertEquals(1, caps.size());
        assertEquals("memory store", caps.get(0).getName());
        assertEquals(List.of("well", "wellbore", "log"), caps.get(0).getFunctions().get("GetFromStore"));

        List<WellUidName> wells = facade.listWells(NO_FILTERS);
        assertEquals(1, wells.size());
        assertEquals("w1", wells.get(0).getUid());
        assertEquals("Well 1", wells.get(0).getName());
        List<WellboreUidName> wellbores = facade.listWellbores("w1");
        assertEquals(1, wellbores.size());
        assertEquals("wb1", wellbores.get(0).getUid());
        assertEquals("Well 1", wellbores.get(0).getNameWell());
        List<AbstractLogHeader> logs = facade.listLogs("w1", "wb1", NO_FILTERS);
        assertEquals(1, logs.size());
        assertEquals("log1", logs.get(0).getUid());

        LogHeader header = (LogHeader) facade.getLogHeader("w1", "wb1", "log1", NO_FILTERS);
        assertEquals("Log 1", header.getName());
        assertEquals("measured depth", header.getIndexType());
        assertEquals("DEPTH", header.getIndexCurve());
        assertEquals(2, header.getLogCurveInfos().size());

        List<Map<String, Object>> rows = facade.getLogData("w1", "wb1", "log1", NO_FILTERS, null).getData();
        assertEquals(row(100, 50), rows.get(0));

        facade.appendLogData(header, List.of(row(101, 51.5)));
        List<Map<String, Object>> after = facade.getLogData("w1", "wb1", "log1", NO_FILTERS, null).getData();
        assertEquals(rows.size() + 1, after.size());
        assertEquals(row(101, 51.5), after.get(after.size() - 1));

        header.setUid("missing");
        TALVITROException e = assertThrows(TALVITROException.class,
                () -> facade.appendLogData(header, List.of(row(102, 52))));
        assertEquals(-433, e.getReturnValue());
    }

    /**
     * 1.3.1 places update columns by columnIndex rather than by a mnemonic list.
     */
    @Test
    void appendsLogRowsIn131() throws Exception {
        TALVITROClientFacade facade = facade(ApiVers.TALVITRO_131);
        LogHeader header = (LogHeader) facade.getLogHeader("w1", "wb1", "log1", NO_FILTERS);
        assertEquals("DEPTH", header.getIndexCurve());

        facade.appendLogData(header, List.of(row(103, 53.5)));
        List<Map<String, Object>> rows = facade.getLogData("w1", "wb1", "log1", NO_FILTERS, null).getData();
        assertEquals(row(100, 50), rows.get(0));
        assertEquals(row(103, 53.5), rows.get(rows.size() - 1));
    }

    @Test
    void rejectsWrongPassword() {
        TALVITROClientFacade facade = new TALVITROClientFacade(address, "reader", "wrong", new CapClient(ApiVers.TALVITRO_141));
        WebServiceException e = assertThrows(WebServiceException.class, () -> facade.listWells(NO_FILTERS));
        assertTrue(e.getMessage().contains("401"), e.getMessage());
    }

    private static Map<String, Object> row(double depth, double gr) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("DEPTH", depth);
        row.put("GR", gr);
        return row;
    }

    /**
     * One well, wellbore and depth log with two curves; appended rows are kept in order.
     */
    private static class MemoryConfig implements Config {
        private final Well well = new Well();
        private final Wellbore wellbore = new Wellbore(well);
        private final Log log = new Log(wellbore);
        private final List<Map<String, String>> rows = Collections.synchronizedList(new ArrayList<>());

        MemoryConfig() {
            well.setUid("w1");
            well.setName("Well 1");
            wellbore.setUid("wb1");
            wellbore.setName("Wellbore 1");
            log.setUid("log1");
            log.setName("Log 1");
            log.setIndexType("measured depth");
            log.setIndexCurve("DEPTH");
            Map<String, Curve> curves = new LinkedHashMap<>();
            curves.put("DEPTH", curve("DEPTH", "m"));
            curves.put("GR", curve("GR", "gAPI"));
            log.setCurves(curves);
            rows.add(Map.of("DEPTH", "100", "GR", "50"));
        }

        private static Curve curve(String uid, String unit) {
            Curve curve = new Curve();
            curve.setUid(uid);
            curve.setUnit(unit);
            curve.setTypeLogData("double");
            return curve;
        }

        @Override
        public CapServer getCap(ApiVers apiVers) {
            CapServer cap = new CapServer(apiVers);
            cap.setName("memory store");
            cap.setFunctions(Map.of("WMLS_GetFromStore", List.of("well", "wellbore", "log")));
            return cap;
        }

        @Override
        public Iterable<Well> getWells() {
            return List.of(well);
        }

        @Override
        public Well getWell(String uidWell) {
            return well.getUid().equals(uidWell) ? well : null;
        }

        @Override
        public Iterable<Wellbore> getWellbores(String uidWell) {
            return well.getUid().equals(uidWell) ? List.of(wellbore) : List.of();
        }

        @Override
        public Wellbore getWellbore(String uidWell, String uid) {
            return well.getUid().equals(uidWell) && wellbore.getUid().equals(uid) ? wellbore : null;
        }

        @Override
        public Iterable<Log> getLogs(String uidWell, String uidWellbore) {
            return getWellbore(uidWell, uidWellbore) != null ? List.of(log) : List.of();
        }

        @Override
        public Log getLog(String uidWell, String uidWellbore, String uid) {
            return getWellbore(uidWell, uidWellbore) != null && log.getUid().equals(uid) ? log : null;
        }

        @Override
        public List<Map<String, String>> getLogData(Log log, LogIndex index, LogDateTimeIndex dateTimeIndex) {
            return new ArrayList<>(rows);
        }

        @Override
        public void appendLogData(Log log, Map<String, String> units, Map<String, String> values) {
            rows.add(values);
        }
    }
}
