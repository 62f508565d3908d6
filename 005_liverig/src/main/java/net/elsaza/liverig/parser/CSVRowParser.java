/*
 * Turns one comma-separated row into a single event whose channels are named by position, with
 * options read from the protocol name. The constructor pulls a date format and a list of null
 * markers from that name. Both parse entry points read the whole input as text, split it on commas
 * and pass the pieces to the private parse, which wraps the output in a LiveRigEventBuilder tagged
 * "csv". A first column that parses as a date also becomes the event's index timestamp.
 */
package net.elsaza.liverig.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elsaza.liverig.metadata.Metadata;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.io.CharStreams;

class CSVRowParser extends Parser {
    @VisibleForTesting
    final static Pattern DATE_FORMAT_PATTERN = Pattern.compile("date_format=([^;]+?)(;|$)");
    @VisibleForTesting
    final static Pattern NULL_PATTERN = Pattern.compile("null=([^;]*?)(;|$)");
    @VisibleForTesting
    final static String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private final static Splitter SPLITTER = Splitter.on(',').trimResults();

    private final String columnPrefix;
    private final SimpleDateFormat dateFormat;
    private final List<String> nullValues;

    CSVRowParser(Metadata metadata) {
        this(metadata, "CHANNEL ");
    }

    private CSVRowParser(Metadata metadata, String columnPrefix) {
        super(metadata);
        this.columnPrefix = columnPrefix;

        String dateFormat = DEFAULT_DATE_FORMAT;  // Default formatting, if no date format is configured.
        Matcher dateFormatMatcher = DATE_FORMAT_PATTERN.matcher(metadata.source_protocol_name);
        if (dateFormatMatcher.find())
            dateFormat = dateFormatMatcher.group(1);

        Matcher nullValueMatcher = NULL_PATTERN.matcher(metadata.source_protocol_name);
        if (nullValueMatcher.find())
            nullValues = Arrays.asList(nullValueMatcher.group(1).split("\\|"));
        else
            nullValues = Collections.emptyList();

        this.dateFormat = new SimpleDateFormat(dateFormat, Locale.ROOT);
    }

    @Override
    @VisibleForTesting
    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    @VisibleForTesting
    List<String> getNullValues() {
        return ImmutableList.copyOf(nullValues);
    }

    @Override
    public void parse(InputStream input, EventBuilder output) throws ParseException, IOException {
        // Newlines are not separators: the whole stream is one row and one event, and trimming
        // only strips whitespace around each field.
        parse(SPLITTER.split(CharStreams.toString(new InputStreamReader(input, StandardCharsets.ISO_8859_1))),
              new LiveRigEventBuilder("csv", output, getMetadata()));
    }

    @Override
    public void parse(Reader input, EventBuilder output) throws ParseException, IOException {
        parse(SPLITTER.split(CharStreams.toString(input)),
              new LiveRigEventBuilder("csv", output, getMetadata()));
    }

    private void parse(Iterable<String> input, EventBuilder output) throws IOException {
        output.beginEvent();
        output.beginObject();

        int column = 1;

        for (String value : input) {
            boolean first = column == 1;
            // The counter advances even for skipped values, so "a,,c" produces CHANNEL 1 and
            // CHANNEL 3 with no CHANNEL 2.
            String columnName = columnPrefix + column++;

            if (value.isEmpty() || nullValues.contains(value))
                continue;

            // A first column that is empty or a null marker was already skipped, so no timestamp
            // is set. When it does parse, it is still emitted as a channel too.
            if (first && dateFormat != null) {
                try {
                    // Parsing the timestamp only for the first column.
                    setMetadataTimeZone(dateFormat);
                    long timestamp = dateFormat.parse(value).getTime();
                    output.name("liverig__index__timestamp");
                    output.value(timestamp);
                }
                catch (java.text.ParseException e) {
                    // Ignore parse failure.
                }
            }

            output.name(columnName);
            output.beginObject();
            output.name("value");
            output.value(value);
            output.endObject();
        }

        output.endObject();
        output.endEvent();
    }
}
