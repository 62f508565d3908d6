package net.elsaza.liverig.parser.talvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import net.elsaza.liverig.metadata.Metadata;
import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.EventDiscarder;
import net.elsaza.liverig.parser.MultiMapEventBuilder;
import net.elsaza.liverig.parser.ParserFactory;
import net.elsaza.liverig.util.XMLInputFactoryFactory;
import net.elsaza.liverig.util.XMLStreamReaderAutoCloseable;

import org.junit.jupiter.api.Test;

/**
 * The channel-set data rows: the first channel is the index, columns follow the channel order, and
 * a set without channels still parses.
 */
class OuterDataParserTest {
    private static Channel channel(String mnemonic, String unit, String type) {
        Channel channel = new Channel();
        channel.mnemonic = mnemonic;
        channel.unit = unit;
        channel.typeLogData = type;
        return channel;
    }

    private static List<Map<String, Object>> rows(Map<String, Channel> channels, String data) throws Exception {
        Metadata metadata = new Metadata();
        metadata.source_protocol_name = "talvitro";
        OuterDataParser parser = new OuterDataParser(ParserFactory.getParser(metadata), channels);
        try (XMLStreamReaderAutoCloseable reader = XMLInputFactoryFactory.createXMLStreamReader(
                new StringReader("<Data><Data>" + data + "</Data></Data>"))) {
            while (reader.get().next() != XMLStreamConstants.START_ELEMENT) {
            }
            parser.parse(reader.get(), new EventDiscarder());
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        MultiMapEventBuilder out = new MultiMapEventBuilder(rows::add);
        for (EventBuffer row : parser.getData()) {
            out.beginEvent();
            out.beginObject();
            row.apply(out);
            out.endObject();
            out.endEvent();
        }
        return rows;
    }

    @Test
    void indexAndColumns() throws Exception {
        Map<String, Channel> channels = new LinkedHashMap<>();
        channels.put("TIME", channel("TIME", "ms", "date time"));
        channels.put("SPP", channel("SPP", "kPa", "double"));
        channels.put("ROP", channel("ROP", "m/h", "double"));
        List<Map<String, Object>> rows = rows(channels, "[[1],[2024-01-01T00:00:00Z,300,12.5]],[[2],[2024-01-01T00:00:01Z,301,13]],");
        assertEquals(2, rows.size());
        assertEquals(1704067200000L, rows.get(0).get("liverig__index__timestamp"));
        assertEquals(Map.of("uom", "kPa", "value", 300.0), rows.get(0).get("SPP"));
        assertEquals(Map.of("uom", "m/h", "value", 13.0), rows.get(1).get("ROP"));

        Map<String, Channel> depth = new LinkedHashMap<>();
        depth.put("DEPTH", channel("DEPTH", "m", "double"));
        assertEquals(Map.of("mnemonic", "DEPTH", "uom", "m", "value", 10.5),
                rows(depth, "[[1],[10.5]],").get(0).get("liverig__index"));

        List<Map<String, Object>> none = rows(new LinkedHashMap<>(), "[[1],[7,8]],");
        assertEquals(List.of(Map.of("_1", Map.of("value", "7"), "_2", Map.of("value", "8"))), none);
    }
}
