/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves:
 * reads spans: "since ts N", "from ts A to ts B", "until ts N", "last [N] UNIT" and "all", each
 * optionally followed by "#option=..." (left to the caller).
 */
package net.elsaza.pipes.time;

import java.util.Locale;

import net.elsaza.pipes.PipeException;

public class TimeSpanParser {
    public TimeSpan parse(String text) throws PipeException {
        String span = text == null ? "" : text.split("#", 2)[0].trim().toLowerCase(Locale.ROOT);
        String[] words = span.split("\\s+");
        try {
            if (words.length == 3 && words[0].equals("since") && words[1].equals("ts"))
                return span(Long.parseLong(words[2]), null);
            if (words.length == 3 && words[0].equals("until") && words[1].equals("ts"))
                return span(0L, Long.parseLong(words[2]));
            if (words.length == 6 && words[0].equals("from") && words[1].equals("ts") && words[3].equals("to")
                    && words[4].equals("ts"))
                return span(Long.parseLong(words[2]), Long.parseLong(words[5]));
            if (words.length == 1 && words[0].equals("all"))
                return span(0L, null);
            if (words.length >= 2 && words[0].equals("last")) {
                long length = Periods.millis(span.substring("last".length()).trim());
                return new TimeSpan() {
                    @Override
                    public long start(long now) {
                        return now - length;
                    }

                    @Override
                    public long end(long now) {
                        return now;
                    }
                };
            }
        } catch (NumberFormatException e) {
            throw new PipeException("Invalid span: " + text, e);
        }
        throw new PipeException("Invalid span: " + text);
    }

    /**
     * A span between fixed timestamps; a null end is now.
     */
    private static TimeSpan span(long start, Long end) {
        return new TimeSpan() {
            @Override
            public long start(long now) {
                return start;
            }

            @Override
            public long end(long now) {
                return end != null ? end : now;
            }
        };
    }
}
