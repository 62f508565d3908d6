/*
 * Runs one normalizer reprocess batch at a time over a list of assets, and rebuilds the history of
 * past batches from reporter events. renormalizer builds a request and a
 * NormalizerBatchReprocessStatus, then hands one sub-request per asset to the normalizer service
 * of that asset's type. The status calls saveFinalizedBatchReprocessNormalization back, which
 * reports the batch end once every asset is done. getNormalizerHistory groups batch start and end
 * events by execution id. A group with a start but no end is completed from its sub-task events.
 * The status field is replaced under the lock but read without it.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.util.SyncQuery;
import net.elsaza.liverig.plugin.assets.AssetInfo;
import net.elsaza.liverig.plugin.assets.AssetNormalizerService;
import net.elsaza.liverig.plugin.assets.WebAssetTypeService;
import net.elsaza.liverig.plugin.assets.WebService;
import net.elsaza.liverig.plugin.data.UserData;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.UncheckedExecutionException;
import net.elsaza.liverig.util.SafeConsumer;
import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NormalizerBatchReprocess {

    private final Logger LOGGER = LoggerFactory.getLogger(NormalizerBatchReprocess.class);
    private final Live.Engine engine;
    private final NormalizerReprocessReporter normalizerReprocessReporter;
    /**
     * Status of the latest batch, or null before the first one. It is written only inside the
     * synchronized renormalizer, but getReprocessStatus and parseBatchEvents read it without the
     * lock, so volatile lets them see the newest object.
     */
    private volatile NormalizerBatchReprocessStatus normalizerBatchReprocessStatus;

    /**
     * Builds the reporter on the engine's event lobby; it announces each batch start and end.
     */
    public NormalizerBatchReprocess(@NotNull Live.Engine engine) throws Exception {
        this.engine = engine;
        this.normalizerReprocessReporter = new NormalizerReprocessReporter(engine.getEventLobby());
    }

    /**
     * Starts a batch and returns true, or returns false and does nothing while the previous batch
     * still has unfinished assets. A finished status is simply replaced, so only the latest batch
     * is kept. With an empty asset list, isDone is true at once, but no sub-task ever finishes, so
     * the end report is never triggered.
     */
    public synchronized boolean renormalizer(@NotNull List<AssetInfo> assets,
                                             @NotNull String comment,
                                             @NotNull String span,
                                             boolean purge,
                                             Long expandSpan,
                                             boolean useSourceTimestamp,
                                             Integer timezoneOffsetStart,
                                             Integer timezoneOffsetEnd,
                                             UserData user,
                                             @NotNull Function<String, WebAssetTypeService> service,
                                             Integer retry) {
        // The method lock together with this check keeps two batches from running at once.
        if (normalizerBatchReprocessStatus != null && !normalizerBatchReprocessStatus.isDone())
            return false;
        NormalizerBatchReprocessRequest request = new NormalizerBatchReprocessRequest(assets,
                span, expandSpan, purge, useSourceTimestamp, timezoneOffsetStart, timezoneOffsetEnd, comment, user, retry);
        normalizerReprocessReporter.reportParentStart(request);
        // The end report comes from inside the onSubTaskFinished call that completes the last
        // asset.
        normalizerBatchReprocessStatus = new NormalizerBatchReprocessStatus(request, this::saveFinalizedBatchReprocessNormalization);
        // Per-call cache so each asset type resolves its normalizer service once per batch. A
        // missing type service or part service becomes a NullPointerException, which the loader
        // surfaces as an UncheckedExecutionException.
        LoadingCache<String, AssetNormalizerService> localCache = CacheBuilder.newBuilder().build(CacheLoader.from(type -> {
            WebAssetTypeService typeService = Objects.requireNonNull(service.apply(type));
            return Objects.requireNonNull(typeService.getPartService(AssetNormalizerService.class));
        }));
        for (AssetInfo asset : assets) {
            // Each sub-request gets the batch id and the asset's extension id as a string; the
            // status keys it as type + "/" + that id.
            NormalizerReprocessRequest subRequest = new NormalizerReprocessRequest(request.getId(), asset.getType(),
                                                                       String.valueOf(asset.getExtensionId()), span,
                                                                       expandSpan, purge, useSourceTimestamp);
            // Registered before dispatch, so progress or finish events sent during
            // reprocessNormalizer reach the batch status.
            subRequest.addStatusListener(normalizerBatchReprocessStatus);
            try {
                // The first asset of a type loads the service; later assets of that type reuse it.
                AssetNormalizerService assetNormalizerService = localCache.get(asset.getType());
                // Without a normalizer nothing runs, so the asset is done at once, as a disabled one.
                if (assetNormalizerService.reprocessNormalizer(String.valueOf(asset.getExtensionId()), subRequest) == null)
                    normalizerBatchReprocessStatus.onSubTaskFinished(subRequest.getType(), subRequest.getId(), null, true, 0L);
            } catch (WebService.NotFound | NullPointerException | ExecutionException | UncheckedExecutionException e) {
                // This asset and the ones not dispatched yet end failed, so the batch ends.
                for (AssetInfo left : assets.subList(assets.indexOf(asset), assets.size()))
                    normalizerBatchReprocessStatus.onSubTaskFinished(left.getType(), String.valueOf(left.getExtensionId()), e.toString(), 0L);
                // Example: with assets A, B and C and a lookup failure on B, both B and C get the
                // exception text as their error, and the batch is done as soon as A's own sub-task
                // finishes. The caller then receives BadRequest rather than a return value.
                throw new WebService.BadRequest();
            }
        }
        return true;
    }

    /**
     * Collects one history entry per past batch. The query takes every batch reporter event since
     * timestamp 0, grouped by executionId. The listener fills the list as results arrive, and the
     * list is returned after runSyncQueries.
     */
    public List<NormalizerReprocessHistory> getNormalizerHistory() throws Exception {
        ArrayList<NormalizerReprocessHistory> list = new ArrayList<>();
        Query q = new Query("__normalizer_reporter_event_batch executionId:* => list(*) by executionId at the end")
                .span("since ts 0")
                .description("Normalization history")
                .listenWith(new SyncQuery.Listener() {
                    @Override
                    public void onEvent(QueryEvent queryEvents, boolean history) {
                        list.addAll(parseBatchEvents(queryEvents));
                    }
                }).forceSyncListener();
        SyncQuery.runSyncQueries(engine, q);
        return list;
    }

    @Nullable
    public NormalizerBatchReprocessStatus getReprocessStatus() {
        // Reads the volatile field once, so the null check and the copy use the same object even
        // if renormalizer replaces it meanwhile.
        NormalizerBatchReprocessStatus localNormalizerReprocessStatus = normalizerBatchReprocessStatus;
        // Callers get a copy with a fixed done flag and no listeners; its progress and error maps
        // are still the live ones.
        return localNormalizerReprocessStatus == null ? null : localNormalizerReprocessStatus.withoutDoneMapAndListeners();
    }

    /**
     * Reports the batch end with per-asset statuses, the latest sub-task end time and the error
     * map, but only when every asset of the request is done.
     */
    void saveFinalizedBatchReprocessNormalization(@NotNull NormalizerBatchReprocessStatus reprocessStatus) {
        if (reprocessStatus.isDone()) {
            normalizerReprocessReporter.reportParentEnd(reprocessStatus.getRequest(), reprocessStatus.getSubTasksStatus(),
                    reprocessStatus.getEndTime(), reprocessStatus.getError());
        }
    }

    /**
     * Turns each executionId group into history and skips the batch that is still running. Without
     * the skip, its start event, which has no end yet, would go to recoverNormalizationError and
     * get an end reported while the batch is live. A failure on one group is logged, and the other
     * groups still parse.
     */
    private List<NormalizerReprocessHistory> parseBatchEvents(@NotNull QueryEvent queryEvents) {
        NormalizerBatchReprocessStatus localNormalizerBatchReprocessStatus = normalizerBatchReprocessStatus;
        // A finished or absent status leaves request null, so no group is skipped.
        NormalizerBatchReprocessRequest request = localNormalizerBatchReprocessStatus == null ||
                localNormalizerBatchReprocessStatus.isDone() ? null : localNormalizerBatchReprocessStatus.getRequest();
        List<NormalizerReprocessHistory> l = new ArrayList<>();
        for (Map<String,Object> queryResult : queryEvents) {
            if (request != null && !Strings.isNullOrEmpty(request.getId()) && request.getId()
                                                                                     .equals(queryResult.get("executionId"))) {
                continue;
            }
            try {
                NormalizerReprocessHistory n = tryParse(queryResult);
                if (n != null) {
                    l.add(n);
                }
            } catch (Exception e) {
                LOGGER.error("Unexpected error trying to get normalization history", e);
            }
        }
        return l;
    }

    /**
     * Picks the newest start event and the newest end event of a group. Example: starts at ts 100
     * and 200 plus an end at ts 300 give start 200 and end 300. A group that lacks either goes to
     * recovery. Otherwise the request and start time come from the start event, and the end time,
     * statuses and errors come from the end event.
     */
    private NormalizerReprocessHistory tryParse(Map<String, Object> queryResult) {
        Iterable<?> eventList = Type.SEQ.cast(queryResult.get("list"));
        if (eventList == null || Iterables.isEmpty(eventList)) {
            return null;
        }
        Map<?,?> start = null, end = null;
        for (Object obj: eventList) {
            Map<?,?> event = Type.MAP.cast(obj);
            String eventType = (String) event.get("event");
            if ("reprocessEnd".equals(eventType)) {
                end = maybeMerge(event, end);
            } else if ("reprocessStarted".equals(eventType)) {
                start = maybeMerge(event, start);
            } else {
                LOGGER.error("Normalizer history -> Unknown state: {}", event);
            }
        }
        if (start == null || end == null) {
            return recoverNormalizationError(start, end);
        }
        NormalizerBatchReprocessRequest historyRequest = extractRequestFromEvent(start);
        if (historyRequest == null) {
            return null;
        }
        long startTime = extractTimestamp(start);
        long endTime = extractLong(end, "normalizationEnd");
        return new NormalizerReprocessHistory(historyRequest, startTime, endTime, createStatusMap(end),
                createErrorMap(end));

    }

    /**
     * Rebuilds per-asset outcomes from one parent's sub-task events, grouped by id. A group with
     * any reprocessError is FAILED. Otherwise any reprocessDisable makes it DISABLE, any
     * reprocessEnd makes it SUCCESS, and a group with none of these is NOT_FINISHED. Example:
     * reprocessEnd followed by reprocessError gives FAILED. normalizationEnd becomes the largest
     * timestamp over all events, and errorMap keeps the last error text per id.
     */
    private static void parseSubTaskEvents(@NotNull Map<String, Object> queryEvent, ConcurrentHashMap<String, Status> subTasksStatus, AtomicReference<Long> normalizationEnd, ConcurrentHashMap<String, String> errorMap) {
        Iterable<?> iterable = Type.SEQ.cast(queryEvent.get("list"));
        Map<String, List<Map<?, ?>>> eventsById = new HashMap<>();
        iterable.forEach(o -> {
            Map map = Type.MAP.cast(o);
            String id = Type.STRING.cast(map.get("id"));

            if (id != null) {
                eventsById.computeIfAbsent(id, s -> new ArrayList<>())
                        .add(map);
            }
        });
        eventsById.forEach((id, events) -> {
            boolean error = false, end = false, disable = false;
            for (Map<?, ?> e : events) {
                String eventType = Strings.nullToEmpty(Type.STRING.cast(e.get("event")));
                if ("reprocessError".equals(eventType)) {
                    error = true;
                    errorMap.put(id, Strings.nullToEmpty(Type.STRING.cast(e.get("error"))));
                }
                disable |= "reprocessDisable".equals(eventType);
                end |= "reprocessEnd".equals(eventType);
                normalizationEnd.getAndAccumulate(extractTimestamp(e), Long::max);
            }
            Status status;
            if (error) {
                status = Status.FAILED;
            } else if (disable) {
                status = Status.DISABLE;
            } else if (end) {
                status = Status.SUCCESS;
            } else {
                status = Status.NOT_FINISHED;
            }
            subTasksStatus.put(id, status);
        });
    }

    /**
     * Builds history for a group that has only a start or only an end. With only an end, the start
     * time is 0 and no errors are attached. With only a start, the sub-task events are queried by
     * parent id to rebuild statuses and the end time, and the end is then reported. It returns
     * null when both events are absent, the request does not parse, or the query fails.
     */
    private NormalizerReprocessHistory recoverNormalizationError(Map<?, ?> start, Map<?, ?> end) {
        if (start == null && end == null) {
            return null;
        }
        if (start == null) {
            NormalizerBatchReprocessRequest recoverRequest = extractRequestFromEvent(end);
            if (recoverRequest == null) return null;
            return new NormalizerReprocessHistory(recoverRequest, 0L, extractLong(end, "normalizationEnd"), createStatusMap(end), null);
        }
        NormalizerBatchReprocessRequest recoverRequest = extractRequestFromEvent(start);
        if (recoverRequest == null) return null;
        ConcurrentHashMap<String, Status> subTasksStatus = new ConcurrentHashMap<>();
        ConcurrentHashMap<String, String> error = new ConcurrentHashMap<>();
        AtomicReference<Long> normalizationEnd = new AtomicReference<>(0L);
        Query q = new Query(
                "__normalizer_reporter_event parent:\"" + recoverRequest.getId() + "\" => list(*) by parent at the end")
                .span("since ts 0")
                .description("Normalization history")
                .listenWith(new SyncQuery.Listener() {
                    @Override
                    public void onEvent(QueryEvent event, boolean history) {
                        if (event == null || event.isEmpty()) return;
                        parseSubTaskEvents(event.get(0), subTasksStatus, normalizationEnd, error);
                    }
                }).forceSyncListener();

        try {
            SyncQuery.runSyncQueries(engine, q);
            // Assets with no sub-task event at all would otherwise be missing from the map; they
            // count as NOT_FINISHED.
            recoverRequest.getAssets().forEach(assetInfo -> subTasksStatus.putIfAbsent(assetInfo.getId(), Status.NOT_FINISHED));
            normalizerReprocessReporter.reportParentEnd(recoverRequest, subTasksStatus, normalizationEnd.get(), error);
            return new NormalizerReprocessHistory(recoverRequest, extractTimestamp(start), normalizationEnd.get(), subTasksStatus, error);
        } catch (Exception e) {
            LOGGER.error("Failed query for normalizer reprocess history recovery", e);
            return null;
        }
    }

    /**
     * The request field may be a nested map, which is turned into a JSON tree first, or a JSON
     * string. Any parse failure is logged and yields null, and the callers then drop the group.
     */
    private NormalizerBatchReprocessRequest extractRequestFromEvent(Map<?, ?> map) {
        NormalizerBatchReprocessRequest request = null;
        try {
            if (map.get("request") instanceof Map) {
                request = LiveJson.fromJson(LiveJson.toJsonTree(map.get("request")), NormalizerBatchReprocessRequest.class);
            } else {
                request = LiveJson.fromJson(Type.STRING.cast(map.get("request")), NormalizerBatchReprocessRequest.class);
            }
        } catch (Exception e) {
            LOGGER.error("Invalid Reprocess Event");
        }
        return request;
    }

    /**
     * Keeps only entries whose key and value are both strings, and maps each value to a Status by
     * its enum name.
     */
    private static HashMap<String, Status> createStatusMap(Map<?, ?> event) {
        HashMap<String, Status> statusMap = new HashMap<>();
        Map<?, ?> statusObjectMap = Type.MAP.cast(event.get("status"));
        if (statusObjectMap != null) {
            statusObjectMap.entrySet()
                    .stream()
                    .filter(entry -> entry.getKey() instanceof String && entry.getValue() instanceof String)
                    .forEach(SafeConsumer.safeConsumer(entry ->
                            statusMap.put(Type.STRING.cast(entry.getKey()),
                                    Status.valueOf(Type.STRING.cast(entry.getValue())))));
        }
        return statusMap;
    }

    /**
     * Uses the same filter as createStatusMap, but keeps the string values as error texts.
     */
    private static HashMap<String, String> createErrorMap(Map<?, ?> event) {
        HashMap<String, String> errorMap = new HashMap<>();
        Map<?, ?> statusObjectMap = Type.MAP.cast(event.get("error"));
        if (statusObjectMap != null) {
            statusObjectMap.entrySet()
                    .stream()
                    .filter(entry -> entry.getKey() instanceof String && entry.getValue() instanceof String)
                    .forEach(SafeConsumer.safeConsumer(entry ->
                            errorMap.put(Type.STRING.cast(entry.getKey()),
                                    Type.STRING.cast(entry.getValue()))));
        }
        return errorMap;
    }

    private static long extractTimestamp(Map<?, ?> event) {
        return extractLong(event, "timestamp");
    }

    /**
     * Numbers arrive as Double and are truncated toward zero, so 1234.9 gives 1234; a cast that
     * yields null gives 0.
     */
    private static long extractLong(Map map, Object key) {
        Double cast = Type.NUMBER.cast(map.get(key));
        return cast == null ? 0L : cast.longValue();
    }

    /**
     * Keeps whichever event has the later timestamp, and the one seen first on a tie. Example: old
     * at 100 and new at 100 keeps old, while new at 150 replaces it. A null old event is always
     * replaced.
     */
    Map<?, ?> maybeMerge(Map<?, ?> newEvent, Map<?, ?> oldEvent) {
        if (oldEvent != null && (newEvent == null || extractTimestamp(newEvent) <= extractTimestamp(oldEvent))) {
            return oldEvent;
        }
        return newEvent;
    }

    /**
     * Called by a batch status, while it holds its own lock, when a sub-task finish leaves every
     * asset done.
     */
    public interface OnFinishedListener {
        void onFinished(@NotNull NormalizerBatchReprocessStatus reprocessStatus);
    }

}
