/*
 * Runs each supported input format through ParserFactory.getParser and checks the events that come
 * out. The helpers build metadata from collector-style JSON with a given protocol name and
 * optional version, feed the data to the parser as UTF-8 bytes, and collect each finished event as
 * a map through a MultiMapEventBuilder whose callback appends to a list. A wrapper can put another
 * EventBuilder between the parser and the collector. assertEnvelope checks the envelope fields
 * every test expects, and each test then asserts the format's own fields and how many events its
 * input gives.
 */
package net.elsaza.liverig.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.elsaza.liverig.metadata.Metadata;
import net.elsaza.liverig.metadata.MetadataWithTimestamps;

import org.junit.jupiter.api.Test;

/**
 * Each format through ParserFactory as the plugin's server calls it: metadata read from the
 * collector's JSON, the data as an InputStream, the events into a MultiMapEventBuilder.
 */
class ParserFactoryTest {
    /**
     * CAPTURE is T0 plus 5000 ms, so an envelope timestamp equal to CAPTURE shows it came from the
     * capture time and not from a data row's index.
     */
    static final long CAPTURE = 1704067205000L;
    static final long T0 = 1704067200000L; // 2024-01-01T00:00:00Z

    /**
     * The protocol string may carry options after semicolons, as the WITS and CSV tests use; a
     * null version leaves source_protocol_version out of the JSON. capture_timestamp is written as
     * a JSON string, yet assertEnvelope expects it back as the long CAPTURE.
     */
    static Metadata metadata(String protocol, String version) {
        MetadataWithTimestamps m = MetadataWithTimestamps.fromJson("{\"program_name\":\"generic_client\",\"instance\":\"c1\","
                + "\"source_name\":\"src1\",\"rig_name\":\"Rig 7\",\"capture_timestamp\":\"" + CAPTURE + "\","
                + "\"source_protocol_name\":\"" + protocol + "\""
                + (version != null ? ",\"source_protocol_version\":\"" + version + "\"" : "") + "}");
        // These two are set after reading because the JSON above does not hold them; the offsets
        // of 10 and 20 ms let assertEnvelope tell localTimestamp (CAPTURE + 20) apart from the
        // capture time and the remote time.
        m.remoteTimestamp = CAPTURE + 10;
        m.localTimestamp = CAPTURE + 20;
        return m;
    }

    /**
     * The parser is chosen from the metadata alone, so an unknown format fails in getParser before
     * any data is read; events land in the list in the order the builder finishes them.
     */
    static List<Map<String, Object>> parse(Metadata metadata, String data, EventBuilderWrapper wrapper) throws Exception {
        List<Map<String, Object>> events = new ArrayList<>();
        Parser parser = ParserFactory.getParser(metadata);
        // The wrapper's builder sits between the parser and the collecting builder, so it sees
        // every call the parser makes.
        parser.parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), wrapper.wrap(new MultiMapEventBuilder(events::add)));
        return events;
    }

    static List<Map<String, Object>> parse(Metadata metadata, String data) throws Exception {
        // The identity wrapper hands the parser the collecting builder directly.
        return parse(metadata, data, out -> out);
    }

    /**
     * Lets a test wrap the collecting builder, for example to filter or record events.
     */
    interface EventBuilderWrapper {
        EventBuilder wrap(EventBuilder out);
    }

    /**
     * Unchecked because nested event values come back as plain Object.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    /**
     * Keys and values alternate, so item("uom", "m", "value", 1.0) gives {uom=m, value=1.0}; an
     * odd count fails on keysAndValues[i + 1]. Map equality ignores order, so the LinkedHashMap
     * order does not affect the asserts.
     */
    static Map<String, Object> item(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /**
     * The rig name "Rig 7" is expected as the type raw_Rig_7, with the space turned into an
     * underscore.
     */
    static void assertEnvelope(Map<String, Object> event) {
        assertEquals("raw_Rig_7", event.get("__type"));
        assertEquals(CAPTURE, event.get("timestamp"));
        Map<String, Object> meta = map(event.get("liverig__metadata"));
        assertEquals("c1", meta.get("instance"));
        assertEquals("src1", meta.get("source_name"));
        assertEquals(CAPTURE + 20, meta.get("localTimestamp"));
    }

    @Test
    void witsMetric() throws Exception {
        // Each WITS line starts with a two-digit record and a two-digit item, so "0108123.4" is
        // record 01, item 08, value 123.4; the empty item 13 still yields a field, with a null
        // value. The date and time items are expected to give an index timestamp of T0 plus 12
        // hours, that is 43,200,000 ms.
        List<Map<String, Object>> events = parse(metadata("wits;0;metric", null),
                "0101WELL-7\r\n0105240101\r\n0106120000\r\n0108123.4\r\n0113\r\n");
        assertEquals(1, events.size());
        Map<String, Object> e = events.get(0);
        assertEnvelope(e);
        assertEquals(item("wits_record", "01", "wits_item", "01", "value", "WELL-7"), e.get("WELLID"));
        assertEquals(item("wits_record", "01", "wits_item", "08", "uom", "m", "value", 123.4), e.get("DEPTBITM"));
        assertEquals(item("wits_record", "01", "wits_item", "13", "uom", "m/h", "value", null), e.get("ROPA"));
        assertEquals(T0 + 12 * 3600_000L, e.get("liverig__index__timestamp"));
    }

    @Test
    void witsFpsWithNullMarker() throws Exception {
        // With null=-9999 the item 08 value becomes null, and fpsus gives ft, psi and galUS/min;
        // "400" is expected as the double 400.0. No date or time item is sent, so no index
        // timestamp is expected.
        Map<String, Object> e = parse(metadata("wits;0;fpsus;null=-9999", null), "0108-9999\n0121250.5\n0130400\n").get(0);
        assertEquals(item("wits_record", "01", "wits_item", "08", "uom", "ft", "value", null), e.get("DEPTBITM"));
        assertEquals(item("wits_record", "01", "wits_item", "21", "uom", "psi", "value", 250.5), e.get("SPPA"));
        assertEquals(item("wits_record", "01", "wits_item", "30", "uom", "galUS/min", "value", 400.0), e.get("MFIA"));
        assertFalse(e.containsKey("liverig__index__timestamp"));
    }

    @Test
    void csvRow() throws Exception {
        // Columns are named CHANNEL 1 onward and stay strings, with " 12.5" trimmed to "12.5"; the
        // -999 marker and the empty column are both left out. The first column also becomes the
        // index timestamp T0.
        List<Map<String, Object>> events = parse(metadata("csv;null=-999", null), "2024-01-01T00:00:00.000Z, 12.5,-999,,abc");
        assertEquals(1, events.size());
        Map<String, Object> e = events.get(0);
        assertEnvelope(e);
        assertEquals(T0, e.get("liverig__index__timestamp"));
        assertEquals(item("value", "2024-01-01T00:00:00.000Z"), e.get("CHANNEL 1"));
        assertEquals(item("value", "12.5"), e.get("CHANNEL 2"));
        assertEquals(item("value", "abc"), e.get("CHANNEL 5"));
        assertFalse(e.containsKey("CHANNEL 3") || e.containsKey("CHANNEL 4"));
    }

    /**
     * Two rows, the second holding the log's nullValue for ROP.
     */
    static final String TIME_LOG = """
            <logs version="1.4.1.1">
              <log uidWell="W1" uidWellbore="B1" uid="L1">
                <nameWell>Well 1</nameWell>
                <name>Time log</name>
                <indexType>date time</indexType>
                <indexCurve>TIME</indexCurve>
                <nullValue>-999.25</nullValue>
                <logCurveInfo uid="TIME"><mnemonic>TIME</mnemonic><unit>s</unit><typeLogData>date time</typeLogData></logCurveInfo>
                <logCurveInfo uid="ROP"><mnemonic>ROP</mnemonic><unit>m/h</unit><typeLogData>double</typeLogData></logCurveInfo>
                <logData>
                  <mnemonicList>TIME,ROP</mnemonicList>
                  <unitList>s,m/h</unitList>
                  <data>2024-01-01T00:00:00.000Z,12.5</data>
                  <data>2024-01-01T00:00:01.000Z,-999.25</data>
                </logData>
              </log>
            </logs>
            """;

    @Test
    void talvitroLog1411() throws Exception {
        // One event per data row, each carrying the same log header in liverig__object without
        // curve infos or data. TIME in unit s is expected as T0 / 1000 seconds, and the second row
        // drops ROP because its value equals nullValue.
        List<Map<String, Object>> events = parse(metadata("talvitro", "1.4.1.1"), TIME_LOG);
        assertEquals(2, events.size());
        Map<String, Object> first = events.get(0);
        assertEnvelope(first);
        Map<String, Object> log = map(first.get("liverig__object"));
        assertEquals("log", log.get("object"));
        assertEquals("1.4.1.1", log.get("version"));
        assertEquals("L1", log.get("uid"));
        assertEquals("Well 1", log.get("nameWell"));
        assertEquals("TIME", log.get("indexCurve"));
        assertFalse(log.containsKey("logCurveInfos") || log.containsKey("logData"));
        assertEquals(T0, first.get("liverig__index__timestamp"));
        assertEquals(item("uom", "s", "value", T0 / 1000), first.get("TIME"));
        assertEquals(item("uom", "m/h", "value", 12.5), first.get("ROP"));
        Map<String, Object> second = events.get(1);
        assertEquals(T0 + 1000, second.get("liverig__index__timestamp"));
        assertFalse(second.containsKey("ROP"));
        assertEquals(log, second.get("liverig__object"));
    }

    @Test
    void talvitroChannelSet20() throws Exception {
        // Each data row is [[index],[values]] with values in channel order, so the first row gives
        // DEPTH 100.5, SPP 2000.0 and FLOW 1500.0; the trailing comma after the last row must not
        // add an event.
        List<Map<String, Object>> events = parse(metadata("talvitro", "2.0"), """
                <Logs xmlns="http://www.energistics.org/energyml/data/witsmlv2" schemaVersion="2.0"><Log uuid="L1">
                  <ChannelSet uuid="CS1">
                    <Index><IndexType>measured depth</IndexType><Uom>m</Uom><Direction>increasing</Direction><Mnemonic>DEPTH</Mnemonic></Index>
                    <Channel uuid="C1"><Mnemonic>SPP</Mnemonic><DataType>double</DataType><Uom>kPa</Uom></Channel>
                    <Channel uuid="C2"><Mnemonic>FLOW</Mnemonic><DataType>double</DataType><Uom>L/min</Uom></Channel>
                    <Data><Data>[[100.5],[2000,1500]],[[101],[2010,1510]],</Data></Data>
                  </ChannelSet></Log></Logs>
                """);
        assertEquals(2, events.size());
        assertEquals(item("mnemonic", "DEPTH", "uom", "m", "value", 100.5), events.get(0).get("liverig__index"));
        assertEquals(item("uom", "kPa", "value", 2000.0), events.get(0).get("SPP"));
        assertEquals(item("uom", "L/min", "value", 1500.0), events.get(0).get("FLOW"));
        assertEquals(item("mnemonic", "DEPTH", "uom", "m", "value", 101.0), events.get(1).get("liverig__index"));
        assertEquals(item("uom", "L/min", "value", 1510.0), events.get(1).get("FLOW"));
    }

    @Test
    void talvitroChannelData20WithMicrosecondIndex() throws Exception {
        // The index 1704067200123456 in us is 1704067200123.456 ms, expected as T0 + 123, so the
        // part below a millisecond does not appear.
        List<Map<String, Object>> events = parse(metadata("talvitro", "2.0"), """
                <Logs xmlns="http://www.energistics.org/energyml/data/witsmlv2" schemaVersion="2.0"><Log uuid="L1">
                  <channelMetadata><channels><channelId>1</channelId><channelName>SPP</channelName><uom>kPa</uom><dataType>double</dataType>
                    <indexes><indexType>Time</indexType><mnemonic>TIME</mnemonic><uom>us</uom></indexes></channels></channelMetadata>
                  <channelData><data><channelId>1</channelId><indexes>1704067200123456</indexes><value><item>2000</item></value></data></channelData>
                </Log></Logs>
                """);
        assertEquals(1, events.size());
        assertEquals(T0 + 123, events.get(0).get("liverig__index__timestamp"));
        assertEquals(item("uom", "kPa", "value", 2000.0), events.get(0).get("SPP"));
    }

    @Test
    void talvitroMessage1311() throws Exception {
        // A message's fields are expected at the top level rather than under liverig__object, and
        // its dTim as liverig__timestamp instead of an index timestamp.
        List<Map<String, Object>> events = parse(metadata("talvitro", "1.3.1.1"), """
                <messages version="1.3.1.1">
                  <message uidWell="W1" uidWellbore="B1" uid="M1">
                    <nameWell>Well 1</nameWell>
                    <dTim>2024-01-01T00:00:00Z</dTim>
                    <mdBit uom="m">1234.5</mdBit>
                    <messageText>Pump on</messageText>
                  </message>
                </messages>
                """);
        assertEquals(1, events.size());
        Map<String, Object> e = events.get(0);
        assertEnvelope(e);
        assertEquals("message", e.get("object"));
        assertEquals("1.3.1.1", e.get("version"));
        assertEquals("M1", e.get("uid"));
        assertEquals("Pump on", e.get("messageText"));
        assertEquals(item("uom", "m", "value", 1234.5), e.get("mdBit"));
        assertEquals(T0, e.get("liverig__timestamp"));
    }

    @Test
    void opcUa() throws Exception {
        // Items sharing a timestamp form one event, so three items with two distinct timestamps
        // give two events. The whole number 10 is expected as 10L, in line with the LONG_OR_DOUBLE
        // number policy of JsonParser.
        List<Map<String, Object>> events = parse(metadata("opcua", null), """
                {"ns=2;s=Rig.ROP": {"value": 12.5, "timestamp": 1704067200000, "quality": "Good"},
                 "ns=2;s=Rig.WOB": {"value": 10, "timestamp": 1704067200000},
                 "ns=2;s=Rig.SPP": {"value": 200, "timestamp": 1704067201000}}
                """);
        assertEquals(2, events.size());
        Map<String, Object> first = events.get(0);
        assertEnvelope(first);
        assertEquals(T0, first.get("liverig__index__timestamp"));
        assertEquals(item("value", 12.5, "timestamp", T0, "quality", "Good"), first.get("ns=2;s=Rig.ROP"));
        assertEquals(item("value", 10L, "timestamp", T0), first.get("ns=2;s=Rig.WOB"));
        assertEquals(T0 + 1000, events.get(1).get("liverig__index__timestamp"));
        assertEquals(item("value", 200L, "timestamp", T0 + 1000), events.get(1).get("ns=2;s=Rig.SPP"));
    }

    @Test
    void opcDa() throws Exception {
        // A top-level value that is not an object, like "Rig.Name", is not taken as an item and is
        // left out.
        List<Map<String, Object>> events = parse(metadata("opcda", null), """
                {"Rig.ROP": {"value": 12.5, "timestamp": 1704067200000}, "Rig.Name": "not an item"}
                """);
        assertEquals(1, events.size());
        assertEnvelope(events.get(0));
        assertEquals(item("value", 12.5, "timestamp", T0), events.get(0).get("Rig.ROP"));
        assertFalse(events.get(0).containsKey("Rig.Name"));
    }

    @Test
    void raw() throws Exception {
        // The whole object is one event; its top-level "timestamp" and "__type" clash with the
        // envelope and get the raw prefix, so "__type" becomes "raw___type".
        List<Map<String, Object>> events = parse(metadata("raw", null), """
                {"a": 1, "nested": {"list": [1.5, "x", true, null]}, "timestamp": 5, "__type": "other"}
                """);
        assertEquals(1, events.size());
        Map<String, Object> e = events.get(0);
        assertEnvelope(e);
        assertEquals(1L, e.get("a"));
        assertEquals(item("list", Arrays.asList(1.5, "x", true, null)), e.get("nested"));
        // names that clash with the envelope get the format prefix
        assertEquals(5L, e.get("raw_timestamp"));
        assertEquals("other", e.get("raw___type"));
        // Truncated JSON is expected to fail as ParseException, not as an IOException.
        assertThrows(ParseException.class, () -> parse(metadata("raw", null), "{\"a\": "));
    }

    @Test
    void unknownFormat() {
        // An unknown protocol, an unsupported version and an unknown unit option are all rejected
        // when the parser is chosen.
        assertThrows(UnknownFormat.class, () -> ParserFactory.getParser(metadata("modbus", null)));
        assertThrows(UnknownFormat.class, () -> ParserFactory.getParser(metadata("talvitro", "9.9")));
        assertThrows(UnknownFormat.class, () -> ParserFactory.getParser(metadata("wits;0;imperial", null)));
    }
}
