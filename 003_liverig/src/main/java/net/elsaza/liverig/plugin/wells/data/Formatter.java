/*
 * Parses numbers and dates for dataset cells, using FormatUtils to decide whether a string should
 * be converted. parseNumber is strict and throws on bad input, while tryParseNumber falls back to
 * the value it was given.
 */
package net.elsaza.liverig.plugin.wells.data;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Locale;
import java.util.TimeZone;

import com.google.common.base.Strings;

public class Formatter {
    private final FormatUtils utils;

    public Formatter(FormatUtils utils) {
        this.utils = utils;
    }

    public long parseDate(String value, String dateFormat) throws Exception {
        return parseDate(value, dateFormat, null);
    }

    public long parseDate(String value, String dateFormat, String tzOffset) throws Exception {
        // The format "timestamp", in any letter case, means the value already is epoch
        // milliseconds; "1500.9" gives 1500.
        if ("timestamp".equalsIgnoreCase(dateFormat))
            return (long) parseNumber(value);

        SimpleDateFormat sd = new SimpleDateFormat(dateFormat, Locale.ROOT);
        // With no offset the pattern is read in GMT; otherwise tzOffset must be a valid ZoneId
        // such as "+03:00", or ZoneId.of throws.
        if (Strings.isNullOrEmpty(tzOffset))
            sd.setTimeZone(TimeZone.getTimeZone("GMT"));
        else
            sd.setTimeZone(TimeZone.getTimeZone(ZoneId.of(tzOffset)));

        return sd.parse(value).getTime();
    }

    public Object tryParseNumber(Object value) {
        if (value instanceof String && utils.isNumeric((String) value)) {
            try {
                return Double.valueOf((String) value);
            } catch (NumberFormatException e) {
                return value;
            }
        } else {
            return value;
        }
    }

    /**
     * A Double is returned as is; anything else goes through toString, so null throws
     * NullPointerException and non-numeric text throws NumberFormatException.
     */
    public double parseNumber(Object value) throws NumberFormatException {
        if (value instanceof Double) {
            return ((Double) value);
        }
        return Double.valueOf(value.toString());
    }
}
