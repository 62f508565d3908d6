/*
 * Parses a WITS packet of fixed-layout lines into one event, with one named object per line and an
 * optional timestamp. getParser reads the options after the WITS prefix to pick a unit table, a
 * time zone and a null marker, then returns the Metric or FPS subclass. The two subclasses differ
 * only in which unit column of the item definition they use. Each line is split into record, item
 * and data, looked up in the predefined table, and written out. Items 05 and 06 supply the date
 * and time for the timestamp, which is set after all lines are read.
 */
package net.elsaza.liverig.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.elsaza.liverig.metadata.Metadata;
import net.elsaza.liverig.plugin.guava.base.Splitter;
import net.elsaza.liverig.plugin.guava.base.Strings;
import net.elsaza.liverig.plugin.guava.io.CharStreams;

abstract class WITSIRTSParser extends Parser {
    /**
     * Splits the option list on ';' and drops empties, so the separator left right after the
     * prefix is harmless.
     */
    private final static Splitter VARIANT = Splitter.on(';').trimResults().omitEmptyStrings();
    /**
     * One WITS line per newline. Blank lines vanish and surrounding whitespace, including a
     * carriage return, is trimmed.
     */
    private final static Splitter SPLITTER = Splitter.on('\n').trimResults().omitEmptyStrings();

    private final WITSRecordTypes records;
    private final WITSUnits units;
    private final SimpleDateFormat shortDateFormat;
    private final SimpleDateFormat longDateFormat;
    private final boolean local;
    /**
     * Data equal to this marker is written as a null value.
     */
    private final String nullValue;

    WITSIRTSParser(WITSRecordTypes records, WITSUnits units, Metadata metadata,
                   boolean local, String nullValue) {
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
        WITSUnits units = WITSUnits.getPreDefinedEmpty();
        boolean fps = false;
        boolean local = false;
        String nullValue = "";

        // Example: "wits;0;fpsus;tz=local;null=X" gives FPS with US units, local time and null
        // marker "X". Later options override earlier ones, so "metric;fpsuk" ends as FPS. With no
        // unit option the empty table is kept and no uom is ever emitted.
        for (String variant : VARIANT.split(metadata.source_protocol_name.substring(ParserFactory.WITSIRTSPREFIX.length()))) {
            if (variant.startsWith("null=")) {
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
                    throw new UnknownFormat("Unknown WITS variant " + variant);
            }
        }

        if (fps)
            return new WITSIRTSParser.FPS(records, units, metadata, local, nullValue);
        else
            return new WITSIRTSParser.Metric(records, units, metadata, local, nullValue);
    }

    @Override
    public void parse(InputStream input, EventBuilder output) throws ParseException, IOException {
        parse(SPLITTER.split(CharStreams.toString(new InputStreamReader(input, StandardCharsets.ISO_8859_1))),
              new LiveRigEventBuilder("wits", output, getMetadata()));
    }

    @Override
    public void parse(Reader input, EventBuilder output) throws ParseException, IOException {
        parse(SPLITTER.split(CharStreams.toString(input)),
              new LiveRigEventBuilder("wits", output, getMetadata()));
    }

    private void parse(Iterable<String> input, EventBuilder output) throws ParseException, IOException {
        output.beginEvent();
        output.beginObject();

        String date = "";
        String time = "";

        for (String line : input) {
            // A framing marker on any line rejects the whole packet with ParseException.
            if (line.startsWith("&&") || line.startsWith("!!"))
                throw new ParseException("Packet contains WITS start/end marker");

            if (line.length() < 4)
                continue;

            // Example: "0108123.4" gives record "01", item "08" and data "123.4"; lines shorter
            // than four characters cannot hold both codes.
            String record = line.substring(0, 2);
            String item = line.substring(2, 4);
            String data = line.substring(4);

            WITSRecordTypes.ItemType itemType = itemType(record, item);
            // Unit is empty when we don't know the unit for this item.
            String itemUnit = itemUnit(itemType);
            // An empty unit gives no uom field, and a unit missing from the chosen table maps to
            // null and is omitted too.
            String uom = itemUnit.isEmpty() ? null : units.mapUnit(itemUnit);

            Double value;
            // Type "A" keeps the data as text even if it looks numeric. Other types try a double
            // first and fall back to the raw text below.
            if ("A".equals(itemType.getType()))
                value = null; // Textual type.
            else
                value = tryParseNumber(data);

            output.name(itemType.getLongMnemonic());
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
            if (data.isEmpty() || data.equals(nullValue))
                output.nullValue();
            else if (value != null)
                output.value(value);
            else
                output.value(data);
            output.endObject();

            // Items 05 and 06 are taken from any record, and a later line overwrites an earlier
            // one.
            if ("05".equals(item))
                date = data;
            if ("06".equals(item))
                time = data;
        }

        // Leading zeros may be missing, so "50101" becomes "050101". Longer values are left as
        // they are.
        if (!date.isEmpty())
            date = Strings.padStart(date, 6, '0');
        if (!time.isEmpty())
            time = Strings.padStart(time, 6, '0');

        // Six digits select yyMMdd and eight select yyyyMMdd. Any other date length, or a time
        // that is not six digits after padding, means no timestamp.
        SimpleDateFormat dateFormat = date.length() == 6 ? shortDateFormat :
                                      date.length() == 8 ? longDateFormat  : null;

        if (dateFormat != null && time.length() == 6) {
            try {
                if (local)
                    setMetadataTimeZone(dateFormat);
                else
                    setUTCTimeZone(dateFormat);
                // Date and time are joined with one space to fit the patterns. An unparsable pair
                // leaves the event without a timestamp.
                long timestamp = dateFormat.parse(date + ' ' + time).getTime();
                output.name("liverig__index__timestamp");
                output.value(timestamp);
            }
            catch (java.text.ParseException e) {
                // Ignore parse failure.
            }
        }

        output.endObject();
        output.endEvent();
    }

    private WITSRecordTypes.ItemType itemType(String record, String item) {
        WITSRecordTypes.ItemType itemType = records.getItem(record, item);
        if (itemType == null)
            itemType = fakeItemType(record, item);
        return itemType;
    }

    /**
     * Unknown record/item pairs still get a name: record "99" item "01" becomes "WITS9901". Type
     * "F" lets numbers parse, and the empty units suppress uom.
     */
    private static WITSRecordTypes.ItemType fakeItemType(String record, String item) {
        String mnemonic = "WITS" + record + item;
        return new WITSRecordTypes.ItemType(
                record, item, "", mnemonic, mnemonic, "F", 0, "", "");
    }

    private static Double tryParseNumber(String value) {
        try {
            return Double.valueOf(value);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Picks the unit column from the item definition. The result is then mapped through the unit
     * table chosen in getParser.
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
