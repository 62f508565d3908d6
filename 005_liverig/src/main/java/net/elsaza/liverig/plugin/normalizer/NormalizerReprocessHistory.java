/*
 * Holds the result of one batch reprocess and derives an overall batch status from the per-asset
 * statuses when constructed.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NormalizerReprocessHistory {
    private NormalizerBatchReprocessRequest request;
    private Long normalizationStart;
    private Long normalizationEnd;
    private Map<String, Status> status;
    private Map<String, String> error;
    private Status batchStatus;


    public NormalizerReprocessHistory(NormalizerBatchReprocessRequest request, Long normalizationStart, Long normalizationEnd,
                                      Map<String, Status> status, Map<String, String> error) {
        this.request = request;
        this.normalizationStart = normalizationStart;
        this.normalizationEnd = normalizationEnd;

        // The copy keeps putIfAbsent below from changing the caller's map; the error map is kept
        // by reference.
        this.status = status == null ? new HashMap<>() : new HashMap<>(status);
        this.error = error == null ? Collections.emptyMap() : error;

        // Every asset in the request without a status is counted as NOT_FINISHED.
        if(request != null)
            request.getAssets().forEach(asset -> this.status.putIfAbsent(asset.getId(), Status.NOT_FINISHED));

        // allMatch is true on an empty map, so a batch with no statuses is NOT_FINISHED. A batch
        // where every asset FAILED or is DISABLE is also NOT_FINISHED; otherwise the statuses are
        // folded with mergeStatus, starting from SUCCESS.
        boolean allSubTasksFailed = this.status.values().stream()
                .allMatch(assetStatus -> assetStatus == Status.FAILED || assetStatus == Status.DISABLE);

        batchStatus = allSubTasksFailed ? Status.NOT_FINISHED
                : this.status.values().stream()
                .reduce(Status.SUCCESS, Status::mergeStatus);
    }

    public Status getBatchStatus() {
        return batchStatus;
    }

    public NormalizerBatchReprocessRequest getRequest() {
        return request;
    }

    public Long getNormalizationStart() {
        return normalizationStart;
    }

    public Long getNormalizationEnd() {
        return normalizationEnd;
    }

    public Map<String, Status> getStatus() {
        return status;
    }

    public Map<String, String> getError() {
        return error;
    }
}
