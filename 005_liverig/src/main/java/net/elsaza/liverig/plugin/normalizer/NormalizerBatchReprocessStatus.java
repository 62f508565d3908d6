/*
 * Tracks one batch while its sub-tasks report in: per sub-task progress and purge progress,
 * running batch totals, errors, and which assets are done or disabled. Sub-requests call its
 * listener methods. onSubTaskFinished marks an asset done and, once every asset of the request is
 * done, calls the finish listeners. withoutDoneMapAndListeners gives readers a copy that shares
 * the maps but freezes the done flag. Writers synchronize on the instance.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import net.elsaza.live.ProgressInfo;
import net.elsaza.liverig.plugin.assets.AssetInfo;
import com.google.common.base.Strings;
import net.elsaza.liverig.util.SafeConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NormalizerBatchReprocessStatus implements NormalizerReprocessStatusListener {

    @NotNull
    private final NormalizerBatchReprocessRequest request;

    /**
     * Latest progress per sub-task, keyed type + "/" + id; batchProgress is kept as the sum of
     * these.
     */
    @NotNull
    private final ConcurrentMap<String, ProgressInfo> progress;

    @NotNull
    private final ConcurrentMap<String, ProgressInfo> purgeProgress;

    @NotNull
    private final ConcurrentMap<String, String> error;

    /**
     * Null only in snapshots; this is how isDone tells a snapshot from the live status.
     */
    @Nullable
    private final ConcurrentMap<String, Boolean> doneMap;

    @NotNull
    private final ConcurrentMap<String, Boolean> disableMap;

    @NotNull
    private volatile ProgressInfo batchProgress = new ProgressInfo(0, 0, 0);

    @NotNull
    private volatile ProgressInfo batchPurgeProgress = new ProgressInfo(0, 0, 0);

    /**
     * Null on a live status; only the snapshot constructor sets it.
     */
    volatile Boolean done = null;

    /**
     * Null in snapshots, where addListener ignores new listeners.
     */
    @Nullable
    private final ArrayList<NormalizerBatchReprocess.OnFinishedListener> listeners;

    /**
     * Largest end time reported by any sub-task, or 0 until one finishes.
     */
    private volatile Long endTime;

    /**
     * Snapshot copy. The maps are shared and keep updating, but done is frozen and the listeners
     * are removed. endTime is copied as it stood when the copy was taken.
     */
    private NormalizerBatchReprocessStatus(@NotNull NormalizerBatchReprocessStatus n) {
        this.request = n.request;
        this.progress = n.progress;
        this.purgeProgress = n.purgeProgress;
        this.error = n.error;
        this.doneMap = null;
        this.disableMap = n.disableMap;
        this.done = n.isDone();
        this.batchProgress = n.batchProgress;
        this.batchPurgeProgress = n.batchPurgeProgress;
        this.listeners = null;
        this.endTime = n.endTime;
    }

    public NormalizerBatchReprocessStatus(@NotNull NormalizerBatchReprocessRequest request) {
        this.request = request;
        this.progress = new ConcurrentHashMap<>();
        this.purgeProgress = new ConcurrentHashMap<>();
        this.error = new ConcurrentHashMap<>();
        this.doneMap = new ConcurrentHashMap<>();
        this.disableMap = new ConcurrentHashMap<>();
        this.endTime = 0L;
        this.listeners = new ArrayList<>();
    }

    public NormalizerBatchReprocessStatus(NormalizerBatchReprocessRequest request, NormalizerBatchReprocess.OnFinishedListener listener) {
        this(request);
        addListener(listener);
    }


    public long getEndTime() {
        return endTime;
    }

    @NotNull
    public ProgressInfo getBatchProgress() {
        return batchProgress;
    }

    @NotNull
    public ProgressInfo getBatchPurgeProgress() {
        return batchPurgeProgress;
    }


    @Override
    public synchronized void onProgress(@NotNull String type, @NotNull String id, @NotNull ProgressInfo event) {
        // The total moves by the difference from the sub-task's previous report. Example: a
        // sub-task reports 3 of 10 and then 5 of 10. The first report adds 3/10 to the batch, the
        // second adds 2/0, so the batch shows 5/10 with no double counting.
        ProgressInfo last = progress.computeIfAbsent(type + "/" + id, s -> new ProgressInfo(0, 0, 0));
        progress.put(type + "/" + id, new ProgressInfo(event.current(), event.total(), 0L));
        batchProgress = new ProgressInfo(batchProgress.current() + event.current() - last.current(),
                batchProgress.total() + event.total() - last.total(), 0L);
    }

    @Override
    public synchronized void onPurge(@NotNull String type, @NotNull String id, @Nullable ProgressInfo event) {
        // A null purge event carries no numbers and is ignored.
        if (event == null) {
            return;
        }
        ProgressInfo last = purgeProgress.computeIfAbsent(type + "/" + id, s -> new ProgressInfo(0, 0, 0));
        purgeProgress.put(type + "/" + id, new ProgressInfo(event.current(), event.total(), 0L));
        batchPurgeProgress = new ProgressInfo(
                batchPurgeProgress.current() + event.current() - last.current(),
                batchPurgeProgress.total() + event.total() - last.total(), 0L);
    }

    @NotNull
    public NormalizerBatchReprocessRequest getRequest() {
        return request;
    }

    @NotNull
    public Map<String, ProgressInfo> getProgress() {
        return progress;
    }

    @NotNull
    public Map<String, ProgressInfo> getPurgeProgress() {
        return purgeProgress;
    }

    public synchronized boolean isDone() {
        // A snapshot returns its frozen flag. A live status checks whether every asset of the
        // request is done, which is true at once for an empty asset list.
        if (doneMap == null) {
            return done;
        }
        return request.getAssets().stream().allMatch(this::isAssetDone);
    }

    @NotNull
    public ConcurrentMap<String, String> getError() {
        return error;
    }

    public synchronized void onSubTaskFinished(String type, String id, String error, long endTime) {
        onSubTaskFinished(type, id, error, false, endTime);
    }

    @Override
    public synchronized void onSubTaskFinished(String type, String id, String error, boolean disable, long endTime) {
        // A null or empty error counts as no error.
        if (!Strings.isNullOrEmpty(error)) {
            this.error.put(type + "/" + id, error);
        }
        doneMap.put(type + "/" + id, true);
        disableMap.put(type + "/" + id, disable);
        this.endTime = Long.max(this.endTime, endTime);
        // Listeners run inside this lock, on every finish call made after all assets are done.
        if (isDone() && listeners != null) {
            listeners.forEach(SafeConsumer.safeConsumer(listener -> listener.onFinished(this)));
        }
    }

    public NormalizerBatchReprocessStatus withoutDoneMapAndListeners() {
        return new NormalizerBatchReprocessStatus(this);
    }

    public synchronized void addListener(NormalizerBatchReprocess.OnFinishedListener listener) {
        if (listeners != null && listener != null) {
            listeners.add(listener);
        }
    }

    private boolean isAssetDone(AssetInfo asset) {
        // The lookup uses AssetInfo.getId(), so it only matches when that id equals the type + "/"
        // + id key written by onSubTaskFinished.
        if (!request.getAssets().contains(asset) || doneMap == null) {
            return false;
        }
        return doneMap.getOrDefault(asset.getId(), false);
    }

    private synchronized Status getAssetStatus(AssetInfo asset) {
        // An error outranks disable, and disable outranks success.
        if (isAssetDone(asset)) {
            if (Strings.isNullOrEmpty(error.get(asset.getId()))) {
                return disableMap.getOrDefault(asset.getId(), false) ? Status.DISABLE : Status.SUCCESS;
            }
            return Status.FAILED;
        }
        return Status.NOT_FINISHED;
    }

    Map<String, Status> getSubTasksStatus() {
        // Collectors.toMap throws IllegalStateException if two assets share an id.
        return request.getAssets().stream()
                .collect(Collectors.toMap(AssetInfo::getId, this::getAssetStatus));
    }
}
