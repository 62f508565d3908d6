/*
 * Each test feeds text and metadata to the helpers shared with ParserFactoryTest and compares the
 * resulting event maps, or drives EventBuffer and WriterMultiJsonEventBuilder directly. Filters
 * are plugged in as anonymous IndexFilteringMultiEventBuilder subclasses wrapped around the
 * helper's map output, so they see each event before it is collected.
 */
package net.elsaza.liverig.parser;

import static net.elsaza.liverig.parser.ParserFactoryTest.T0;
import static net.elsaza.liverig.parser.ParserFactoryTest.item;
import static net.elsaza.liverig.parser.ParserFactoryTest.map;
import static net.elsaza.liverig.parser.ParserFactoryTest.metadata;
import static net.elsaza.liverig.parser.ParserFactoryTest.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.elsaza.liverig.metadata.Metadata;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

/**
 * The rules the parsers rest on: WITS time and units, the TALVITRO depth index, the index filter,
 * the EventBuffer splice and the JSON writer.
 */
class ParserBranchTest {
    @Test
    void witsTimeAndItems() throws Exception {
        // tz=local takes the metadata offset; an 8-digit date reads as yyyyMMdd; a short time is padded
        Metadata local = metadata("wits;0;tz=local", null);
        local.timezone_offset = 3600_000;
        Map<String, Object> e = parse(local, "010520240101\n01065959\n0101007\n0108123.4\n0199 42\n").get(0);
        // The time 5959 is padded to 00:59:59, and with tz=local the 3600000 ms offset is
        // subtracted, so the expected index is 59 min 59 s on, less one hour.
        assertEquals(T0 + 59 * 60_000L + 59_000L - 3600_000L, e.get("liverig__index__timestamp"));
        // type A stays text; no unit variant means no uom; unknown items get a WITS name
        assertEquals("007", map(e.get("WELLID")).get("value"));
        // Item 0108 gets its mnemonic as key; with no unit option its map has no uom, and the
        // number comes out as a double.
        assertEquals(item("wits_record", "01", "wits_item", "08", "value", 123.4), e.get("DEPTBITM"));
        // The text " 42", leading space included, is read as the double 42.0.
        assertEquals(42.0, map(e.get("WITS0199")).get("value"));
        // a date or time of another length gives no index
        assertFalse(parse(metadata("wits;0", null), "01052024011\n0106120000\n").get(0).containsKey("liverig__index__timestamp"));
        // This input must throw ParseException.
        assertThrows(ParseException.class, () -> parse(metadata("wits;0", null), "&&\n0108123.4\n!!\n"));
    }

    @Test
    void witsUnitVariants() throws Exception {
        String data = "0130400\n0108100\n0114200\n";
        // The same three items are parsed under each unit option, and only the uom of each item is
        // compared.
        Map<String, Object> metric = parse(metadata("wits;0;metric", null), data).get(0);
        Map<String, Object> uk = parse(metadata("wits;0;fpsuk", null), data).get(0);
        // later options win
        Map<String, Object> last = parse(metadata("wits;0;fpsus;;metric", null), data).get(0);
        assertEquals("L/min", map(metric.get("MFIA")).get("uom"));
        assertEquals("kdaN", map(metric.get("HKLA")).get("uom"));
        assertEquals("galUK/min", map(uk.get("MFIA")).get("uom"));
        assertEquals("ft", map(uk.get("DEPTBITM")).get("uom"));
        assertEquals("klbf", map(uk.get("HKLA")).get("uom"));
        // With fpsus followed by metric, the metric unit m wins for DEPTBITM.
        assertEquals("m", map(last.get("DEPTBITM")).get("uom"));
    }

    /**
     * Curves are listed out of column order (ROP 2, DEPTH 1, BIT SIZE 3), BIT SIZE has null value
     * 0, and the second row has a fourth cell that no curve claims.
     */
    static final String DEPTH_LOG = """
            <logs version="1.3.1.1">
              <log uidWell="W1" uidWellbore="B1" uid="L2">
                <indexType>measured depth</indexType>
                <indexCurve>DEPTH</indexCurve>
                <endDateTimeIndex>2024-01-01T00:00:10Z</endDateTimeIndex>
                <logCurveInfo uid="ROP"><mnemonic>ROP</mnemonic><unit>m/h</unit><columnIndex>2</columnIndex><typeLogData>double</typeLogData></logCurveInfo>
                <logCurveInfo uid="DEPTH"><mnemonic>DEPTH</mnemonic><unit>m</unit><columnIndex>1</columnIndex><typeLogData>double</typeLogData></logCurveInfo>
                <logCurveInfo uid="BIT"><mnemonic>BIT SIZE</mnemonic><unit>in</unit><columnIndex>3</columnIndex><typeLogData>double</typeLogData><nullValue>0</nullValue></logCurveInfo>
                <logData>
                  <data>100.0,10.5,0</data>
                  <data>100.5,11,8.5,7</data>
                </logData>
              </log>
            </logs>
            """;

    @Test
    void talvitroDepthIndexAndFilter() throws Exception {
        Metadata metadata = metadata("talvitro", "1.3.1.1");
        List<Map<String, Object>> events = parse(metadata, DEPTH_LOG);
        assertEquals(2, events.size());
        // columns placed by columnIndex; a curve's own null value drops the cell; extra cells by position
        Map<String, Object> first = events.get(0);
        // Row "100.0,10.5,0": column 1 is DEPTH, the index curve, so 100.0 m becomes
        // liverig__index with its mnemonic; 10.5 goes to ROP; 0 equals BIT SIZE's null value and
        // is dropped.
        assertEquals(item("mnemonic", "DEPTH", "uom", "m", "value", 100.0), first.get("liverig__index"));
        assertEquals(item("uom", "m/h", "value", 10.5), first.get("ROP"));
        assertFalse(first.containsKey("BIT_SIZE"));
        Map<String, Object> second = events.get(1);
        // Row two keeps 8.5 under BIT_SIZE, the space in the mnemonic turned into an underscore,
        // and the extra cell 7 stays text under its position, _4.
        assertEquals(item("uom", "in", "value", 8.5), second.get("BIT_SIZE"));
        assertEquals(item("value", "7"), second.get("_4"));

        // the filter sees the index of each row and drops refused rows only
        List<Object> seen = new ArrayList<>();
        List<Map<String, Object>> kept = parse(metadata, DEPTH_LOG, out -> new IndexFilteringMultiEventBuilder(out) {
            @Override
            protected boolean acceptIndex(double value, @NotNull String unit) {
                seen.add(value + " " + unit);
                // Refuses only the first row's index, 100.0.
                return value != 100.0;
            }
        });
        // Each row's index is seen once, as value then unit m, in row order.
        assertEquals(List.of("100.0 m", "100.5 m"), seen);
        assertEquals(1, kept.size());
        // The kept row equals the unfiltered second event, so the filter changes nothing in a row
        // it keeps.
        assertEquals(second, kept.get(0));

        // a timestamp filter decides on what the event held before it ended
        List<Map<String, Object>> csv = parse(metadata("csv", null), "2024-01-01T00:00:00.000Z,1", out -> new IndexFilteringMultiEventBuilder(out) {
            @Override
            protected boolean acceptTimestamp(long timestamp) {
                // Refusing the CSV row's timestamp leaves no events at all.
                return timestamp != T0;
            }
        });
        assertTrue(csv.isEmpty());
    }

    @Test
    void eventBufferSplice() throws Exception {
        // The template event is the object {a: 1} with a placeholder where a row is spliced in.
        EventBuffer object = new EventBuffer();
        object.beginEvent();
        object.beginObject();
        object.name("a");
        object.value(1L);
        object.placeholder();
        object.endObject();
        object.endEvent();
        // Rows are bare fragments, a name and its value, with no beginEvent or enclosing object.
        EventBuffer row1 = new EventBuffer();
        row1.name("b");
        row1.beginArray();
        row1.value(true);
        row1.nullValue();
        row1.endArray();
        EventBuffer row2 = new EventBuffer();
        row2.name("c");
        row2.value(2.5);

        List<Map<String, Object>> events = new ArrayList<>();
        MultiMapEventBuilder out = new MultiMapEventBuilder(events::add);
        // Each apply replays the template into out with the row at the placeholder; the template
        // is reused, and without a row the placeholder adds nothing.
        object.apply(out, row1);
        object.apply(out, row2);
        object.apply(out);
        // row1 gives b = [true, null], row2 gives c = 2.5, and the last apply gives only a.
        assertEquals(List.of(item("a", 1L, "b", Arrays.asList(true, null)), item("a", 1L, "c", 2.5), item("a", 1L)), events);
    }

    @Test
    void jsonWriterEvents() throws Exception {
        StringWriter writer = new StringWriter();
        WriterMultiJsonEventBuilder out = new WriterMultiJsonEventBuilder(writer);
        out.setSeparator("\n");
        Metadata metadata = metadata("opcua", null);
        // With no rig name the type is "raw", and with no capture time the envelope has no
        // timestamp, so liverig__metadata follows __type directly.
        metadata.rig_name = null;
        metadata.capture_timestamp = null;
        ParserFactory.getParser(metadata).parse(new StringReader(
                "{\"A\": {\"v\": 1, \"timestamp\": 1}, \"B\": {\"v\": 2.5, \"timestamp\": 2}}"), out);
        // The "\n" separator puts each event on its own line; each top-level item became one event
        // with its timestamp as liverig__index__timestamp.
        String[] docs = writer.toString().split("\n");
        assertEquals(2, docs.length);
        assertTrue(docs[0].startsWith("{\"__type\":\"raw\",\"liverig__metadata\":{"), docs[0]);
        assertTrue(docs[0].endsWith("\"liverig__index__timestamp\":1,\"A\":{\"v\":1,\"timestamp\":1}}"), docs[0]);
        assertTrue(docs[1].endsWith("\"liverig__index__timestamp\":2,\"B\":{\"v\":2.5,\"timestamp\":2}}"), docs[1]);
        // A builder with no event begun must refuse a write with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new WriterMultiJsonEventBuilder(writer).name("x"));
    }
}
