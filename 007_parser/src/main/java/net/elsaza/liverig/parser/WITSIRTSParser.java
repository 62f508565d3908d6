/*
 * Parses one WITS packet of text lines into a single event. getParser reads options from the
 * protocol name to choose units, time zone and null marker, then builds a Metric or FPS parser.
 * The two differ only in which unit column of an item definition they read. Parsing reads the
 * whole input, splits it into trimmed non-empty lines and writes one object per item under its
 * long mnemonic. It then adds a timestamp taken from items 05 and 06 when those parse.
 */
package net.elsaza.liverig.parser;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.elsaza.liverig.metadata.Metadata;

abstract class WITSIRTSParser extends Parser {
    /**
     * Splits the text after "wits;0" into options; trimming and dropping empties makes the leading
     * ';' and doubled separators harmless.
     */
    private static final Splitter VARIANT = Splitter.on(';').trimResults().omitEmptyStrings();
    /**
     * Trimming also strips a '\r' left before each '\n', so CRLF input yields the same lines;
     * blank lines vanish.
     */
    private static final Splitter SPLITTER = Splitter.on('\n').trimResults().omitEmptyStrings();

    private final WITSRecordTypes records;
    private final WITSUnits units;
    private final SimpleDateFormat shortDateFormat;
    /**
     * The date item is read with the six-digit or eight-digit pattern depending on its length
     * after padding.
     */
    private final SimpleDateFormat longDateFormat;
    private final boolean local;
    private final String nullValue;

    WITSIRTSParser(WITSRecordTypes records, WITSUnits units, Metadata metadata, boolean local, String nullValue) {
        super(metadata);

        this.records = records;
        this.units = units;
        shortDateFormat = new SimpleDateFormat("yyMMdd HHmmss", Locale.ROOT);
        longDateFormat = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.ROOT);
        this.local = local;
        this.nullValue = nullValue;
    }

    public static Parser getParser(Metadata metadata) throws UnknownFormat {
        WITSRecordTypes records = WITSRecordTypes.getPreDefined();
        // Defaults when no option is given: the empty unit map, so no uom is ever written, metric
        // unit column, UTC, and "" as null marker.
        WITSUnits units = WITSUnits.getPreDefinedEmpty();
        boolean fps = false;
        boolean local = false;
        String nullValue = "";
        // Example: "wits;0;fpsus;tz=local;null=-999.25" gives options fpsus, tz=local and
        // null=-999.25, so US units, FPS column, metadata zone and "-999.25" as null. Later
        // options override earlier ones: "metric;fpsuk" ends as FPS with UK units.
        for (String variant : VARIANT.split(metadata.source_protocol_name.substring(ParserFactory.WITSIRTSPREFIX.length()))) {
            if (variant.startsWith("null=")) {
                // The marker is matched as exact text, so "-999.25" does not match data
                // "-999.250".
                nullValue = variant.substring("null=".length());
                continue;
            }
            switch (variant) {
                case "metric":
                    units = WITSUnits.getPreDefinedCommon();
                    fps = false;
                    break;
                case "fpsus":
                    units = WITSUnits.getPreDefinedUS();
                    fps = true;
                    break;
                case "fpsuk":
                    units = WITSUnits.getPreDefinedUK();
                    fps = true;
                    break;
                case "tz=utc":
                    local = false;
                    break;
                case "tz=local":
                    local = true;
                    break;
                default:
                    // Any other option, including different letter case, rejects the whole
                    // metadata.
                    throw new UnknownFormat("Unknown WITS variant " + variant);
            }

        }
        if (fps)
            return new FPS(records, units, metadata, local, nullValue);
        return new Metric(records, units, metadata, local, nullValue);
    }

    @Override
    public void parse(InputStream input, EventBuilder output) throws ParseException, IOException {
        // ISO-8859-1 maps every byte to a character, so decoding cannot fail on any byte value.
        parse(SPLITTER.split(CharStreams.toString(new InputStreamReader(input, StandardCharsets.ISO_8859_1))),
                new LiveRigEventBuilder("wits", output, getMetadata()));
    }

    @Override
    public void parse(Reader input, EventBuilder output) throws ParseException, IOException {
        parse(SPLITTER.split(CharStreams.toString(input)),
                new LiveRigEventBuilder("wits", output, getMetadata()));
    }

    private void parse(Iterable<String> input, EventBuilder output) throws ParseException, IOException {
        // Each packet produces exactly one event with one object, even when no line yields an
        // item.
        output.beginEvent();
        output.beginObject();
        String date = "";
        String time = "";
        for (String line : input) {
            // A start or end marker aborts the packet with ParseException after the event has
            // already been begun on output.
            if (line.startsWith("&&") || line.startsWith("!!"))
                throw new ParseException("Packet contains WITS start/end marker");
            // Lines shorter than four characters lack a full record and item code and are skipped.
            if (line.length() < 4)
                continue;
            // Example: "0108123.4" gives record "01", item "08", data "123.4"; a bare "0108" gives
            // empty data, later written as null.
            String record = line.substring(0, 2);
            String item = line.substring(2, 4);
            String data = line.substring(4);

            WITSRecordTypes.ItemType itemType = itemType(record, item);
            String itemUnit = itemUnit(itemType);
            // An empty unit skips lookup, so generated definitions never get a uom; a unit code
            // absent from the active map also leaves uom out.
            String uom = itemUnit.isEmpty() ? null : units.mapUnit(itemUnit);
            // Type "A" items stay text even when numeric, so "0123" keeps its leading zero; other
            // types become a Double when Double.valueOf accepts the data, otherwise the raw text.
            Double value = "A".equals(itemType.getType()) ? null : tryParseNumber(data);

            output.name(itemType.getLongMnemonic()); // FIXME handle duplicates
            output.beginObject();
            output.name("wits_record");
            output.value(record);
            output.name("wits_item");
            output.value(item);
            if (uom != null) {
                output.name("uom");
                output.value(uom);
            }
            output.name("value");
            // The null checks come first, so data equal to the marker is written as null even when
            // it would parse as a number.
            if (data.isEmpty() || data.equals(nullValue))
                output.nullValue();
            else if (value != null)
                output.value(value);
            else
                output.value(data);
            output.endObject();
            // Items 05 and 06 are taken from any record, and a later line overwrites an earlier
            // one, so the last date and time seen are used.
            if ("05".equals(item))
                date = data;
            if ("06".equals(item))
                time = data;
        }
        if (!date.isEmpty()) {
            // Padding restores dropped leading zeros: "50102" becomes "050102"; a seven-digit date
            // stays seven long and matches neither pattern.
            date = Strings.padStart(date, 6, '0');
        }
        if (!time.isEmpty()) {
            time = Strings.padStart(time, 6, '0');
        }
        // Six digits use yyMMdd, eight use yyyyMMdd; any other date length, or a time that is not
        // six digits, leaves the event without a timestamp.
        SimpleDateFormat dateFormat = date.length() == 6 ? shortDateFormat : date.length() == 8 ? longDateFormat : null;
        if (dateFormat != null && time.length() == 6) {
            try {
                // The zone is set on the reused format before each parse; with tz=local and no
                // metadata offset it keeps its current zone, initially the JVM default.
                if (local)
                    setMetadataTimeZone(dateFormat);
                else
                    setUTCTimeZone(dateFormat);
                long timestamp = dateFormat.parse(date + ' ' + time).getTime();
                output.name("liverig__index__timestamp");
                output.value(timestamp);
            } catch (java.text.ParseException ignored) {
            }
        }
        output.endObject();
        output.endEvent();
    }

    private WITSRecordTypes.ItemType itemType(String record, String item) {
        // An unknown record and item pair still produces output through a generated definition
        // instead of failing the packet.
        WITSRecordTypes.ItemType itemType = records.getItem(record, item);
        if (itemType == null)
            itemType = fakeItemType(record, item);
        return itemType;
    }

    private static WITSRecordTypes.ItemType fakeItemType(String record, String item) {
        // Record "99", item "01" gives mnemonic "WITS9901", type "F" so numeric parsing is tried,
        // length 0 and empty units.
        String mnemonic = "WITS" + record + item;
        return new WITSRecordTypes.ItemType(record, item, "", mnemonic, mnemonic, "F", 0, "", "");
    }

    private static Double tryParseNumber(String value) {
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Returns the unit code for the chosen unit system; an empty string means the item has no
     * unit.
     */
    abstract String itemUnit(WITSRecordTypes.ItemType itemType);

    static class Metric extends WITSIRTSParser {
        Metric(WITSRecordTypes records, WITSUnits units, Metadata metadata, boolean local, String nullValue) {
            super(records, units, metadata, local, nullValue);
        }

        @Override
        String itemUnit(WITSRecordTypes.ItemType itemType) {
            return itemType.getMetricUnit();
        }
    }

    static class FPS extends WITSIRTSParser {
        FPS(WITSRecordTypes records, WITSUnits units, Metadata metadata, boolean local, String nullValue) {
            super(records, units, metadata, local, nullValue);
        }

        @Override
        String itemUnit(WITSRecordTypes.ItemType itemType) {
            return itemType.getFPSUnit();
        }
    }
}
