package net.elsaza.liverig.plugin.normalizer;

import net.elsaza.live.PerformanceInfo;
import net.elsaza.live.ProgressInfo;
import net.elsaza.live.Query;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the progress and performance of the queries of a normalization run.
 */
public interface DataNormalizationProgress {
    void onProgress(@NotNull Query query, @NotNull ProgressInfo event);

    void onPerformance(@NotNull Query query, @NotNull PerformanceInfo event);
}
