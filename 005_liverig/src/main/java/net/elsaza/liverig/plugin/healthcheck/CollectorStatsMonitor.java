/*
 * Computes two readings from each internal event and hands each to the CollectorMonitor reporter,
 * which turns limit crossings into events: used heap as a percentage of maximum memory, and bytes
 * of local storage.
 */
package net.elsaza.liverig.plugin.healthcheck;

import java.util.Map;

import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;

/**
 * Reports collectors whose memory use or local storage, as given in their internal events, is
 * above the configured maximum.
 */
public class CollectorStatsMonitor extends CollectorMonitor {

    @NotNull
    @Override
    protected String description() {
        return "Monitoring internal events to check collector memory and storage";
    }

    @Override
    protected void check(@NotNull HealthcheckConfig config, @NotNull Map<String, Object> event, @NotNull Reporter reporter) {
        Double total = Type.NUMBER.cast(event.get("totalMemory"));
        Double free = Type.NUMBER.cast(event.get("freeMemory"));
        Double max = Type.NUMBER.cast(event.get("maxMemory"));
        // Used heap is total minus free, divided by max rather than by total. For example, total
        // 600, free 200 and max 1000 give 40. A max of 0, or any missing field, gives null, and
        // the reporter then drops this check's state without a report.
        Double memoryUsedPercent = total != null && free != null && max != null && max > 0 ? (total - free) / max * 100 : null;
        Double memoryLimit = config.getMemoryUsedPercentMax();
        reporter.report("memory", memoryUsedPercent, memoryLimit,
                memoryUsedPercent != null && memoryLimit != null && memoryUsedPercent > memoryLimit);

        Double storageUsedBytes = Type.NUMBER.cast(event.get("storageUsedBytes"));
        Double storageLimit = config.getStorageUsedBytesMax();
        reporter.report("storage", storageUsedBytes, storageLimit,
                storageUsedBytes != null && storageLimit != null && storageUsedBytes > storageLimit);
    }
}
