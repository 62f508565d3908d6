/*
 * Receives reprocess updates keyed by request type and id. It gets per-query progress, purge
 * progress that may be null, and one final finish call carrying the error text and the disabled
 * flag.
 */
package net.elsaza.liverig.plugin.normalizer;

import net.elsaza.live.ProgressInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NormalizerReprocessStatusListener {
    void onProgress(@NotNull String type, @NotNull String id, @NotNull ProgressInfo info);

    void onPurge(@NotNull String type, @NotNull String id, @Nullable ProgressInfo purge);

    void onSubTaskFinished(String type, String id, String error, boolean disabled, long endTime);
}
