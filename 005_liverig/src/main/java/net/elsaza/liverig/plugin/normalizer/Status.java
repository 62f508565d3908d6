/*
 * Merges sub-task outcomes into one status. NOT_FINISHED stays fixed once reached.
 */
package net.elsaza.liverig.plugin.normalizer;

public enum Status {
    SUCCESS, DISABLE, FAILED, NOT_FINISHED;

    public static Status mergeStatus(Status oldStatus, Status newStatus) {
        if (newStatus == null) return oldStatus;
        if (oldStatus == NOT_FINISHED) return oldStatus;
        // DISABLE counts as FAILED, so merging SUCCESS with DISABLE gives FAILED.
        if (newStatus == DISABLE) newStatus = FAILED;
        if (oldStatus == SUCCESS || oldStatus == FAILED && newStatus == NOT_FINISHED) return newStatus;
        return oldStatus;
    }

}
