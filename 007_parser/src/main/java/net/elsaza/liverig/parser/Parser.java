/*
 * Base for the format parsers: holds the source metadata, a verbose flag and an optional date
 * format, and declares byte and character parse entry points that write events into an
 * EventBuilder. The time-zone helpers change the DateFormat passed to them.
 */
package net.elsaza.liverig.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;

import net.elsaza.liverig.metadata.Metadata;

public abstract class Parser {
    private final Metadata metadata;
    private boolean verbose;
    /**
     * Stays null unless a subclass sets it; TALVITROParser sets it only for the NOV source kind.
     */
    private SimpleDateFormat dateFormat;

    protected Parser(Metadata metadata) {
        this.metadata = metadata;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public abstract void parse(InputStream input, EventBuilder output) throws ParseException, IOException;

    public abstract void parse(Reader input, EventBuilder output) throws ParseException, IOException;

    public void setMetadataTimeZone(DateFormat dateFormat) {
        // timezone_offset becomes SimpleTimeZone's raw offset, which is in milliseconds; when it
        // is null the format keeps the zone it already had.
        Integer timezone_offset = metadata.timezone_offset;
        if (timezone_offset != null)
            dateFormat.setTimeZone(new SimpleTimeZone(timezone_offset, ""));
    }

    protected void setUTCTimeZone(DateFormat dateFormat) {
        dateFormat.setTimeZone(new SimpleTimeZone(0, ""));
    }
}
