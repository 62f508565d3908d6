/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves:
 * reads periods such as "1 hour", "7 days" or "week".
 */
package net.elsaza.pipes.time;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.elsaza.pipes.PipeException;

public class Periods {
    public static Period parse(String text) throws PipeException {
        long millis = millis(text);
        return new Period() {
            @Override
            public long add(long timestamp) {
                return timestamp + millis;
            }

            @Override
            public long sub(long timestamp) {
                return timestamp - millis;
            }
        };
    }

    static long millis(String text) throws PipeException {
        String[] words = text.trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (words.length < 1 || words.length > 2)
            throw new PipeException("Invalid period: " + text);
        long count;
        try {
            count = words.length == 2 ? Long.parseLong(words[0]) : 1;
        } catch (NumberFormatException e) {
            throw new PipeException("Invalid period: " + text, e);
        }
        String unit = words[words.length - 1];
        if (unit.endsWith("s") && unit.length() > 2)
            unit = unit.substring(0, unit.length() - 1);
        switch (unit) {
            case "ms":
            case "millisecond":
                return count;
            case "second":
                return TimeUnit.SECONDS.toMillis(count);
            case "minute":
                return TimeUnit.MINUTES.toMillis(count);
            case "hour":
                return TimeUnit.HOURS.toMillis(count);
            case "day":
                return TimeUnit.DAYS.toMillis(count);
            case "week":
                return TimeUnit.DAYS.toMillis(7 * count);
            default:
                throw new PipeException("Invalid period: " + text);
        }
    }
}
