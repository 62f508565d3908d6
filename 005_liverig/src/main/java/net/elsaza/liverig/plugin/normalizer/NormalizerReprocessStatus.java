/*
 * Holds the live state of one reprocess request. It takes per-query progress and performance
 * callbacks from the normalization run, purge progress, and the final done, disabled or error
 * outcome. Each progress, purge and finish update is also forwarded to the request's listeners,
 * when there are any. Each listener call is wrapped by SafeConsumer.safeConsumer.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.elsaza.live.PerformanceInfo;
import net.elsaza.live.ProgressInfo;
import net.elsaza.live.Query;
import net.elsaza.liverig.util.SafeConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NormalizerReprocessStatus implements DataNormalizationProgress {
    @NotNull
    private final NormalizerReprocessRequest request;
    /**
     * Keyed by query so that several queries of one reprocess can report progress at the same
     * time. Each key keeps only its latest progress value.
     */
    private final ConcurrentMap<Query, ProgressInfo> progress = new ConcurrentHashMap<>();
    private final ConcurrentMap<Query, PerformanceInfo> performance = new ConcurrentHashMap<>();
    private volatile ProgressInfo purgeProgress;
    private volatile boolean done;
    private volatile String error;

    private long endTime;
    private boolean disable;

    public NormalizerReprocessStatus(@NotNull NormalizerReprocessRequest request) {
        this.request = request;
    }

    @Override
    public void onProgress(@NotNull Query query, @NotNull ProgressInfo event) {
        progress.put(query, event);
        if (request.getListeners() != null) {
            request.getListeners().forEach(SafeConsumer.safeConsumer(l -> l.onProgress(request.getType(), request.getId(), event)));
        }
    }

    @Override
    public void onPerformance(@NotNull Query query, @NotNull PerformanceInfo event) {
        performance.put(query, event);
    }

    @NotNull
    public NormalizerReprocessRequest getRequest() {
        return request;
    }

    @NotNull
    public Map<Query, ProgressInfo> getProgress() {
        return progress;
    }

    @NotNull
    public Map<Query, PerformanceInfo> getPerformance() {
        return performance;
    }

    @Nullable
    public ProgressInfo getPurgeProgress() {
        return purgeProgress;
    }

    public void setPurgeProgress(ProgressInfo purgeProgress) {
        this.purgeProgress = purgeProgress;
        if (request.getListeners() != null) {
            request.getListeners().forEach(
                    SafeConsumer.safeConsumer(l -> l.onPurge(request.getType(), request.getId(), purgeProgress))
            );
        }
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        setDone(done, 0L);
    }

    public void setDone(boolean done, long endTime){
        this.done = done;
        setFinished(endTime);
    }

    public void setDisable(long time) {
        disable = true;
        setDone(true, time);
    }

    /**
     * Listeners receive the error and disable values as they are at this moment. For that reason,
     * setError and setDisable assign their field before they call setDone.
     */
    public void setFinished(long endTime) {
        this.endTime = endTime;
        if (request.getListeners() != null) {
            request.getListeners().forEach(
                    SafeConsumer.safeConsumer(l -> l.onSubTaskFinished(request.getType(), request.getId(), error, disable, endTime))
            );
        }
    }

    @Nullable
    public String getError() {
        return error;
    }

    public void setError(String error) {
        setError(error, 0L);
    }

    /**
     * Setting an error also marks the request done, so an error status always reads as finished.
     */
    public void setError(String error, long endTime) {
        this.error = error;
        setDone(true, endTime);
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isDisable() {
        return disable;
    }
}
