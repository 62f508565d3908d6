/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * period given by a cron expression of 6 fields (second minute hour day-of-month month day-of-week,
 * such as "0 0 10 * * mon"), in the system time zone. add gives the next boundary.
 */
package net.elsaza.pipes.time;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

public class CronPeriod implements Period {
    private static final List<String> MONTHS = Arrays.asList(
            "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec");
    private static final List<String> DAYS = Arrays.asList("sun", "mon", "tue", "wed", "thu", "fri", "sat");

    private final String cron;
    private final BitSet seconds;
    private final BitSet minutes;
    private final BitSet hours;
    private final BitSet daysOfMonth;
    private final BitSet months;
    private final BitSet daysOfWeek;

    public CronPeriod(String cron) {
        this.cron = cron;
        String[] fields = cron.trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (fields.length != 6)
            throw new IllegalArgumentException("Cron expression needs 6 fields: " + cron);
        seconds = field(fields[0], 0, 59, null);
        minutes = field(fields[1], 0, 59, null);
        hours = field(fields[2], 0, 23, null);
        daysOfMonth = field(fields[3], 1, 31, null);
        months = field(fields[4], 1, 12, MONTHS);
        daysOfWeek = field(fields[5], 0, 7, DAYS);
        if (daysOfWeek.get(7))
            daysOfWeek.set(0);
    }

    /**
     * The first boundary after the timestamp.
     */
    @Override
    public long add(long timestamp) {
        ZonedDateTime t = Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault())
                .truncatedTo(ChronoUnit.SECONDS).plusSeconds(1);
        ZonedDateTime limit = t.plusYears(5);
        while (t.isBefore(limit)) {
            if (!months.get(t.getMonthValue()))
                t = t.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS).plusMonths(1);
            else if (!daysOfMonth.get(t.getDayOfMonth()) || !daysOfWeek.get(t.getDayOfWeek().getValue() % 7))
                t = t.truncatedTo(ChronoUnit.DAYS).plusDays(1);
            else if (!hours.get(t.getHour()))
                t = t.truncatedTo(ChronoUnit.HOURS).plusHours(1);
            else if (!minutes.get(t.getMinute()))
                t = t.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
            else if (!seconds.get(t.getSecond()))
                t = t.plusSeconds(1);
            else
                return t.toInstant().toEpochMilli();
        }
        throw new IllegalStateException("Cron expression never fires: " + cron);
    }

    /**
     * Not needed by the stand-in's scheduler, which remembers the previous boundary.
     */
    @Override
    public long sub(long timestamp) {
        throw new UnsupportedOperationException("CronPeriod.sub");
    }

    @Override
    public String toString() {
        return cron;
    }

    /**
     * One field: "*", "?", values, names, ranges "a-b" and steps "x/n", separated by commas.
     */
    private static BitSet field(String text, int min, int max, List<String> names) {
        BitSet bits = new BitSet(max + 1);
        for (String part : text.split(",")) {
            String[] step = part.split("/", 2);
            int increment = step.length == 2 ? Integer.parseInt(step[1]) : 1;
            int from;
            int to;
            if (step[0].equals("*") || step[0].equals("?")) {
                from = min;
                to = max;
            } else {
                String[] range = step[0].split("-", 2);
                from = value(range[0], names);
                to = range.length == 2 ? value(range[1], names) : (step.length == 2 ? max : from);
            }
            if (from < min || to > max || from > to || increment < 1)
                throw new IllegalArgumentException("Invalid cron field: " + text);
            for (int i = from; i <= to; i += increment)
                bits.set(i);
        }
        return bits;
    }

    private static int value(String text, List<String> names) {
        if (names != null && names.contains(text))
            return names.indexOf(text) + (names == MONTHS ? 1 : 0);
        return Integer.parseInt(text);
    }
}
