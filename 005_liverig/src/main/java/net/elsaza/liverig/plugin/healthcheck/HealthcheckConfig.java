package net.elsaza.liverig.plugin.healthcheck;

import org.jetbrains.annotations.Nullable;

/**
 * Limits the health-check monitors compare each collector against. A null limit turns its check
 * off, and a new config has every limit null.
 */
public class HealthcheckConfig {
    /**
     * The disk space monitor reports a collector whose data disk has less than this percentage of
     * its total space available.
     */
    @Nullable private Double diskAvailablePercentMin;
    /**
     * The stats monitor reports a collector whose used heap (total minus free memory) is more than
     * this percentage of its maximum memory.
     */
    @Nullable private Double memoryUsedPercentMax;
    /**
     * The stats monitor reports a collector whose local event storage uses more than this many
     * bytes.
     */
    @Nullable private Double storageUsedBytesMax;

    @Nullable
    public Double getDiskAvailablePercentMin() {
        return diskAvailablePercentMin;
    }

    public void setDiskAvailablePercentMin(@Nullable Double diskAvailablePercentMin) {
        this.diskAvailablePercentMin = diskAvailablePercentMin;
    }

    @Nullable
    public Double getMemoryUsedPercentMax() {
        return memoryUsedPercentMax;
    }

    public void setMemoryUsedPercentMax(@Nullable Double memoryUsedPercentMax) {
        this.memoryUsedPercentMax = memoryUsedPercentMax;
    }

    @Nullable
    public Double getStorageUsedBytesMax() {
        return storageUsedBytesMax;
    }

    public void setStorageUsedBytesMax(@Nullable Double storageUsedBytesMax) {
        this.storageUsedBytesMax = storageUsedBytesMax;
    }
}
