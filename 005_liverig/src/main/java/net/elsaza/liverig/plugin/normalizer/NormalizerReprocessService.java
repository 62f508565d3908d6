/*
 * Runs normalizer reprocess jobs in the background. The public reprocess call creates a status
 * object, submits the work to an executor obtained from the platform, and returns the status at
 * once, so callers can watch it while the job runs. The worker reports start and checks whether
 * the config is enabled. It then optionally purges stored events that fall in the requested
 * window, starts the config's reprocess action, and blocks on a latch whose message chooses
 * between done and error. The caller and the worker share only the status object. The worker
 * reports every outcome through a new NormalizerReprocessReporter on the engine's event lobby.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import net.elsaza.live.Event;
import net.elsaza.live.EventIterator;
import net.elsaza.live.EventLobby;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.Live;
import net.elsaza.live.MainStorageProvider;
import net.elsaza.live.ProgressInfo;
import net.elsaza.live.StorageQuery;
import net.elsaza.live.StorageQueryOptions;
import net.elsaza.liverig.plugin.curves.NormalizerConfigFieldService;
import net.elsaza.liverig.plugin.curves.StandardCurves;
import com.google.common.base.Strings;
import net.elsaza.pipes.time.Clock;
import net.elsaza.pipes.time.TimeSpan;
import net.elsaza.pipes.time.TimeSpanParser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NormalizerReprocessService {
    private static final Logger LOGGER = LoggerFactory.getLogger(NormalizerReprocessService.class);

    private static final String TIMESTAMP = "timestamp";
    private static final String INDEX_TIMESTAMP = "index_timestamp";
    private static final String RAW_INDEX_TIMESTAMP = "liverig__index__timestamp";
    private static final String RAW_LIVERIG_TIMESTAMP = "liverig__timestamp";

    private final Live live;
    private final StandardCurves standardCurves;
    private final DataNormalizationService normalizer;
    private final ExecutorService executor;
    private final Clock clock;
    private final EventLobby lobby;
    private final NormalizerConfigFieldService normalizerConfigFieldService;

    public NormalizerReprocessService(Live live,
                                      StandardCurves standardCurves,
                                      DataNormalizationService normalizer,
                                      NormalizerConfigFieldService normalizerConfigFieldService) throws Exception {
        this.live = live;
        this.standardCurves = standardCurves;
        this.normalizer = normalizer;
        this.executor = live.system().requestExecutor(1, 50, "reprocess", true);
        this.clock = live.time().clock();
        this.lobby = live.engine().getEventLobby();
        this.normalizerConfigFieldService = normalizerConfigFieldService;
    }

    /**
     * Reads an index timestamp stored as any Number. A null or non-numeric value gives 0, so in
     * index mode such an event is purged only when the window starts at or before 0.
     */
    static private long maybeTimestamp(Object obj) {
        if (obj instanceof Number) return ((Number) obj).longValue();
        return 0L;
    }

    /**
     * Returns immediately with a status that the worker fills in later. If the executor refuses
     * the task, the status is set to an error right here and no reporter event is sent.
     */
    public NormalizerReprocessStatus reprocess(@NotNull ExtensionQualifier qualifier,
            @NotNull NormalizerConfig config,
            @NotNull NormalizerReprocessRequest request,
            @Nullable ExtraFieldsSource extraFieldsSource) {
        NormalizerReprocessStatus status = new NormalizerReprocessStatus(request);
        try {
            executor.submit(() -> {
                reprocess(status, qualifier, config, request, extraFieldsSource);
            });
        } catch (RejectedExecutionException e) {
            error(status, request, e, clock.now());
        }
        return status;
    }

    /**
     * Worker body. Any Throwable, including a bad span, is reported as an error event and written
     * into the status.
     */
    private void reprocess(@NotNull NormalizerReprocessStatus status,
            @NotNull ExtensionQualifier qualifier,
            @NotNull NormalizerConfig config,
            @NotNull NormalizerReprocessRequest request,
            @Nullable ExtraFieldsSource extraFieldsSource) {
        NormalizerReprocessReporter normalizerReprocessReporter = new NormalizerReprocessReporter(lobby);
        long started = clock.now();
        try {
            // The request id goes through Integer.parseInt for every reporter call, so it must be
            // a decimal integer string.
            normalizerReprocessReporter.reportEventStart(
                    request.getParentId(), Integer.parseInt(request.getId()), request.getType(),
                    config.name()
            );

            // A disabled config is reported and marked through setDisable, which also marks the
            // status done. No purge or reprocess happens.
            if (!config.enabled()) {
                normalizerReprocessReporter.reportEventDisable(
                        request.getParentId(), Integer.parseInt(request.getId()), request.getType(),
                        config.name(), clock.now() - started
                );
                status.setDisable(clock.now());
                LOGGER.info("Reprocess {} disabled", request);
                return;
            }

            // In source-timestamp mode the query window is widened by the expand span on both
            // sides. For example, a span resolving to 1000..2000 with expand 100 queries
            // 900..2100, but only timestamps in [1000, 2000) are purged or matched.
            boolean indexMode = request.useSourceTimestamp();
            long expand = indexMode ? request.getExpandSpan() : 0;
            TimeSpanParser parser = new TimeSpanParser();
            TimeSpan parsed = parser.parse(request.getSpan());
            // The span is resolved relative to the worker's start time, not the submission time.
            long startTime = parsed.start(started);
            long endTime = parsed.end(started);
            long expandedStartTime = startTime - expand;
            long expandedEndTime = endTime + expand;

            if (startTime > endTime) throw new IllegalArgumentException("startTime>endTime");

            LOGGER.info("Reprocessing {} start {} end {} (expanded start {} end {})",
                    request, startTime, endTime, expandedStartTime, expandedEndTime);

            if (request.isPurge()) {
                MainStorageProvider mainStorage = live.engine().getMainStorage();
                StorageQuery storageQuery = new StorageQuery(config.event_type())
                        .withSelect(TIMESTAMP, INDEX_TIMESTAMP)
                        .withFlags(StorageQuery.Flag.NOASYNC, StorageQuery.Flag.NOCACHE);
                StorageQueryOptions storageQueryOptions = new StorageQueryOptions(true, true);
                // The purge scans from the expanded start up to the job start time, not to the
                // expanded end. Each event is then tested against the exact half-open window
                // [startTime, endTime).
                try (EventIterator eventIterator = mainStorage.query(storageQuery, expandedStartTime, started,
                        storageQueryOptions)) {
                    int current = 0;
                    int last = 0;
                    int finish = eventIterator.count();
                    status.setPurgeProgress(new ProgressInfo(0, finish, 0));
                    while (eventIterator.moveNext()) {
                        Event event = eventIterator.current();
                        // Index mode tests the stored index_timestamp field. Otherwise it tests
                        // the event's own timestamp.
                        long ts = indexMode ? maybeTimestamp(event.get(INDEX_TIMESTAMP)) : event.timestamp();
                        if (ts >= startTime && ts < endTime) eventIterator.delete();
                        ++current;
                        // Throttles progress updates to about a thousand per purge. With 50000
                        // events the threshold is 50, so an update goes out every 51 events. With
                        // fewer than 1000 events the threshold is 0, so every event updates.
                        if (current - last > finish / 1000) {
                            last = current;
                            status.setPurgeProgress(new ProgressInfo(Math.min(current, finish), finish, 0));
                        }
                    }
                    // Forces a final 100% report, because the throttle may skip the last events.
                    status.setPurgeProgress(new ProgressInfo(finish, finish, 0));
                }
            }

            // The hash of the config's normalization fields is registered before reprocessing and
            // passed along with the action.
            String normalizerConfigHash = normalizerConfigFieldService.registerIfNoCollisions(
                    config.normalizationConfigFields(standardCurves)
            );

            AtomicReference<NormalizationLatch> latch = new AtomicReference<>();
            // In index mode a filter is passed that matches either raw timestamp field in the same
            // half-open range as the purge. The action stays open only while the latch is awaited
            // and is closed when the try block ends.
            try (Live.Action ignored = config.reprocess(live, qualifier, standardCurves, normalizer,
                    extraFieldsSource, "from ts " + expandedStartTime + " to ts " + expandedEndTime,
                    status,
                    indexMode
                            ? ("(" + RAW_INDEX_TIMESTAMP + ":[" + startTime + ", " + endTime + ") || "
                            + RAW_LIVERIG_TIMESTAMP + ":[" + startTime + ", " + endTime + "))")
                            : null,
                    latch,
                    normalizerConfigHash
            )) {
                // This relies on config.reprocess having stored a latch in the reference. A null
                // or empty reason means success; any other text becomes the error message.
                String message = latch.get().awaitWithReason();
                if (Strings.isNullOrEmpty(message)) {
                    normalizerReprocessReporter.reportEventEnd(
                            request.getParentId(), Integer.parseInt(request.getId()), request.getType(),
                            config.name(), clock.now() - started
                    );
                    status.setDone(true, clock.now());
                } else {
                    normalizerReprocessReporter.reportEventError(
                            request.getParentId(), Integer.parseInt(request.getId()), request.getType(),
                            config.name(), clock.now() - started, message
                    );
                    status.setError(message, clock.now());
                }
            }
        } catch (Throwable t) {
            // Restores the interrupt flag so the executor thread still sees the interruption after
            // it is swallowed here.
            if (t instanceof InterruptedException) Thread.currentThread().interrupt();
            normalizerReprocessReporter.reportEventError(
                    request.getParentId(), Integer.parseInt(request.getId()), request.getType(),
                    config.name(), clock.now() - started, t.getMessage()
            );
            error(status, request, t, clock.now());
        }
    }

    private void error(
            @NotNull NormalizerReprocessStatus status,
            @NotNull NormalizerReprocessRequest request,
            Throwable t, long endTime) {
        // The stored error message is the exception class name, a colon, and the exception
        // message, for example "java.lang.IllegalArgumentException: startTime>endTime".
        status.setError(t.getClass().getName() + ": " + t.getMessage(), endTime);
        LOGGER.error("Error reprocessing {}", request, t);
    }
}
