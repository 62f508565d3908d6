package net.elsaza.liverig.plugin.healthcheck;

import java.util.Map;

import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports collectors whose data disk (system.disk.data in their internal events) has less space
 * available, as a percentage of its total, than the configured minimum.
 */
public class CollectorDiskSpaceMonitor extends CollectorMonitor {

    @NotNull
    @Override
    protected String description() {
        return "Monitoring internal events to check collector disk space";
    }

    @Override
    protected void check(@NotNull HealthcheckConfig config, @NotNull Map<String, Object> event, @NotNull Reporter reporter) {
        Map<?, ?> disk = disk(event);
        Double total = disk != null ? Type.NUMBER.cast(disk.get("total")) : null;
        Double available = disk != null ? Type.NUMBER.cast(disk.get("avail")) : null;
        // A disk with no total size gives no percentage.
        Double availablePercent = total != null && available != null && total > 0 ? available / total * 100 : null;
        Double limit = config.getDiskAvailablePercentMin();
        reporter.report("disk_space", availablePercent, limit,
                availablePercent != null && limit != null && availablePercent < limit);
    }

    @Nullable
    private static Map<?, ?> disk(@NotNull Map<String, Object> event) {
        Object system = event.get("system");
        if (!(system instanceof Map)) return null;
        Object disk = ((Map<?, ?>) system).get("disk");
        if (!(disk instanceof Map)) return null;
        Object data = ((Map<?, ?>) disk).get("data");
        return data instanceof Map ? (Map<?, ?>) data : null;
    }
}
