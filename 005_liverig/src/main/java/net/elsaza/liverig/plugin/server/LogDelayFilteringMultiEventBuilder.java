/*
 * Drops timestamp values that are not earlier than the current event's endDateTimeIndex minus
 * log_delay milliseconds. It watches the name/value stream for that field, parses it as an XML
 * Schema dateTime into epoch millis, and keeps it only until the next event begins.
 */
package net.elsaza.liverig.plugin.server;

import java.io.IOException;

import javax.xml.bind.DatatypeConverter;

import net.elsaza.liverig.parser.EventBuilder;
import net.elsaza.liverig.parser.IndexFilteringMultiEventBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
    Drops timestamps that are not older than the event's endDateTimeIndex minus log_delay.
 */
class LogDelayFilteringMultiEventBuilder extends IndexFilteringMultiEventBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogDelayFilteringMultiEventBuilder.class);

    private final long log_delay;
    private boolean isEndDateTimeIndex;
    /**
     * Null means there is no limit for this event, so every timestamp passes.
     */
    private Long endDateTimeIndex;

    LogDelayFilteringMultiEventBuilder(EventBuilder output, long log_delay) {
        super(output);
        this.log_delay = log_delay;
    }

    @Override
    public void beginEvent() throws IOException {
        // Resets before each event, so one event's end time never filters the next event.
        endDateTimeIndex = null;
        super.beginEvent();
    }

    @Override
    public void name(String name) throws IOException {
        // Set on every name, so only the value that directly follows an "endDateTimeIndex" name is
        // parsed.
        isEndDateTimeIndex = "endDateTimeIndex".equals(name);
        super.name(name);
    }

    @Override
    public void value(String value) throws IOException {
        if (isEndDateTimeIndex) {
            try {
                // An unparseable value is logged and leaves the event with no limit rather than
                // failing it. The value is still passed on below.
                endDateTimeIndex = DatatypeConverter.parseDateTime(value).getTimeInMillis();
            } catch (IllegalArgumentException e) {
                LOGGER.error("Error parsing endDateTimeIndex", e);
                endDateTimeIndex = null;
            }
        }
        super.value(value);
    }

    @Override
    protected boolean acceptTimestamp(long timestamp) {
        // With an end time of E ms and a log_delay of 60000, a timestamp passes only if it is
        // below E - 60000, and one exactly at E - 60000 is dropped. Timestamps checked before the
        // end time has been read all pass.
        return endDateTimeIndex == null || timestamp < endDateTimeIndex - log_delay;
    }
}
