/*
 * Holds the two time thresholds for data quality events as a mutable bean, which
 * DataQualityService either loads from stored settings or creates fresh when none exist.
 */
package net.elsaza.liverig.plugin.dataquality;

/**
 * Class that keeps all the parameters needed to compute dataquality events.
 */
public class DataQualityParameters {
    /**
     * Both thresholds default to 120000 ms, which is two minutes. These defaults apply whenever
     * nothing is stored, because the service then builds a new instance.
     */
    private int minimumTimeForGapInMilliseconds = 120000;
    private int minimumTimeForRestoreInMilliseconds = 120000;

    public int minimumTimeForGapInMilliseconds() {
        return minimumTimeForGapInMilliseconds;
    }

    public void setMinimumTimeForGapInMilliseconds(int minimumTimeForGapInMilliseconds) {
        this.minimumTimeForGapInMilliseconds = minimumTimeForGapInMilliseconds;
    }

    public int minimumTimeForRestoreInMilliseconds() {
        return minimumTimeForRestoreInMilliseconds;
    }

    public void setMinimumTimeForRestoreInMilliseconds(int minimumTimeForRestoreInMilliseconds) {
        this.minimumTimeForRestoreInMilliseconds = minimumTimeForRestoreInMilliseconds;
    }
}
