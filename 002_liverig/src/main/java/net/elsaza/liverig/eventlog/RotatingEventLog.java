/*
 * Extends EventLog with rotation: reopen closes both files, renames each with a formatted
 * timestamp inserted before its extension, and opens fresh files at the original paths.
 * scheduleRotation can run this daily at a chosen hour, and listRotatedLogs finds earlier rotated
 * files by a glob on the same base name and extension. Subclasses can add files to rotate through
 * extraLogPaths, and the clock methods are package-private and overridable.
 */
package net.elsaza.liverig.eventlog;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RotatingEventLog extends EventLog {
    private static final Logger LOGGER = LoggerFactory.getLogger(RotatingEventLog.class);

    private final SimpleDateFormat format;

    public RotatingEventLog(Path hashLogPath, Path dataLogPath) throws IOException {
        // The default pattern turns events.log into events-yyyyMMdd.log, with the pattern filled
        // from the current date.
        this(hashLogPath, dataLogPath, "-yyyyMMdd");
    }

    public RotatingEventLog(Path hashLogPath, Path dataLogPath, String format) throws IOException {
        this(hashLogPath, dataLogPath, new SimpleDateFormat(format, Locale.ROOT));
    }

    public RotatingEventLog(Path hashLogPath, Path dataLogPath, SimpleDateFormat format) throws IOException {
        super(hashLogPath, dataLogPath);
        this.format = format;
    }

    /**
     * Synchronized on the same monitor as writeLog, so writers wait until the new files are open.
     */
    public synchronized void reopen() throws IOException {
        LOGGER.info("Rotating event log ({}, {}, {})", hashLogPath, dataLogPath, extraLogPaths());
        // Closed before moving; a failure in moveFiles still reopens the log on the files
        // that were not moved.
        close();
        try {
            moveFiles();
        } finally {
            open();
        }
        LOGGER.info("Rotated event log ({}, {}, {})", hashLogPath, dataLogPath, extraLogPaths());
    }

    private void moveFiles() throws IOException {
        // A single timestamp is taken so every rotated file gets the same suffix.
        Date now = now();
        moveFile(hashLogPath, now);
        moveFile(dataLogPath, now);

        for (Path path: extraLogPaths())
            moveFile(path, now);
    }

    protected Iterable<Path> extraLogPaths() {
        return Collections.emptyList();
    }

    Date now() {
        return new Date();
    }

    LocalDateTime nowLocalDateTime() {
        return LocalDateTime.now(ZoneId.systemDefault());
    }

    private void moveFile(Path path, Date now) throws IOException {
        FileNameBaseExtension fileName = new FileNameBaseExtension(path);
        String base = fileName.getBase();
        String ext = fileName.getExtension();
        // ATOMIC_MOVE makes the move fail with an exception rather than fall back to
        // copy-and-delete.
        Files.move(path, path.resolveSibling(base + format.format(now) + ext), StandardCopyOption.ATOMIC_MOVE);
    }

    protected static List<Path> listRotatedLogs(Path path) throws IOException {
        FileNameBaseExtension fileName = new FileNameBaseExtension(path);
        // For events.log the glob is events*.log, which also matches the live file; that file is
        // excluded just below.
        String glob = fileName.getBase() + '*' + fileName.getExtension();
        List<Path> list = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path.getParent(), glob)) {
            for (Path p: stream) {
                if (!path.equals(p)) {
                    list.add(p);
                }
            }
        }
        return list;
    }

    protected List<Path> listRotatedHashLogs() throws IOException {
        return listRotatedLogs(hashLogPath);
    }

    protected List<Path> listRotatedDataLogs() throws IOException {
        return listRotatedLogs(dataLogPath);
    }

    /**
     * Create a new ScheduledFuture that runs reopen() daily, at the given hour of day in the timezone from
     * ZoneId.systemDefault().
     *
     * @param executor The ScheduledExecutorService that is used to run the scheduler.
     * @param hourOfDay The hour that the rotation will occur, the smaller units will be zeroed, eg: 10 results that
     *                  the rotation will occur every day at 10:00.
     * @return A ScheduledFuture that represents the new scheduled job.
     */
    public ScheduledFuture<?> scheduleRotation(ScheduledExecutorService executor, int hourOfDay) {
        // After the first delay, reopen repeats every 86,400,000 ms.
        return scheduleRotation(executor, getInitialDelayMillis(hourOfDay, nowLocalDateTime()), TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS);
    }

    @VisibleForTesting
    long getInitialDelayMillis(int hourOfDay, @NotNull LocalDateTime start) {
        if (hourOfDay < 0 || hourOfDay >= 24)
            throw new IllegalArgumentException();

        // Trace: a start of 10:30 with hour 10 gives 10:00 the same day, which is earlier, so the
        // target moves to the next day and the delay is 84,600,000 ms; a start of exactly 10:00:00
        // gives 0.
        LocalDateTime nextHourOfDay = start.withHour(hourOfDay).withMinute(0).withSecond(0).withNano(0);

        if (nextHourOfDay.isBefore(start))
            nextHourOfDay = nextHourOfDay.plusDays(1);

        return ChronoUnit.MILLIS.between(start, nextHourOfDay);
    }

    private ScheduledFuture<?> scheduleRotation(ScheduledExecutorService executor, long initialDelay, long delay, TimeUnit unit) {
        // Exceptions are caught because scheduleAtFixedRate stops all later runs once a run
        // throws.
        return executor.scheduleAtFixedRate(() -> {
            try {
                reopen();
            } catch (Exception e) {
                LOGGER.error("Event log rotation failed ({}, {})", hashLogPath, dataLogPath, e);
            }
        }, initialDelay, delay, unit);
    }

    private static final class FileNameBaseExtension {
        private final String base;
        private final String extension;

        /**
         * Splits at the last dot: a.b.log gives base a.b and extension .log; a name without a dot
         * gets an empty extension.
         */
        FileNameBaseExtension(Path path) {
            String fileName = path.getFileName().toString();

            int indexOfDot = fileName.lastIndexOf('.');

            if (indexOfDot < 0) {
                indexOfDot = fileName.length();
            }

            base = fileName.substring(0, indexOfDot);
            extension = fileName.substring(indexOfDot);
        }

        public final String getBase() {
            return base;
        }

        public final String getExtension() {
            return extension;
        }
    }
}
