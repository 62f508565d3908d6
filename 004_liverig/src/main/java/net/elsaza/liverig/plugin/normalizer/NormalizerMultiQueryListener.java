/*
 * Fans the rows of one query out to several NormalizerQueryListener instances, grouped by each
 * listener's source mnemonic. Each row is wrapped in its own QueryEvent and delivered to the
 * listeners registered under the row's keys. Control events go first to every listener, then to
 * the progress tracker. A destroy or stop event then releases the completion latch, at most once
 * per latch set.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.elsaza.live.ControlEvent;
import net.elsaza.live.DestroyInfo;
import net.elsaza.live.PerformanceInfo;
import net.elsaza.live.ProgressInfo;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.StopInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class NormalizerMultiQueryListener implements AssetQueryListener {

    /**
     * The key is each listener's source mnemonic, and a HashSet keeps a listener added twice under
     * the same key from being stored twice, as judged by its equals.
     */
    private final Map<String, Set<NormalizerQueryListener>> listeners = new HashMap<>();

    @NotNull private final Query query;
    @Nullable private final DataNormalizationProgress progress;
    @NotNull private transient final AtomicReference<NormalizationLatch> destroyedCountDownLatch = new AtomicReference<>();

    NormalizerMultiQueryListener(@NotNull Query query, @Nullable DataNormalizationProgress progress) {
        this.query = query;
        this.progress = progress;
    }

    void add(NormalizerQueryListener listener) {
        listeners.computeIfAbsent(listener.getSourceMnemonic(), k -> new HashSet<>()).add(listener);
    }

    @Override
    public void setDestroyedCountDownLatch(@Nullable NormalizationLatch countDownLatch) {
        this.destroyedCountDownLatch.set(countDownLatch);
    }

    @Override
    public void onEvent(QueryEvent event, boolean history) {
        for (Map<String, Object> entry : event) {
            for (String key : entry.keySet()) {
                // A listener registered under two of a row's keys gets that row twice. A row whose
                // keys match no listener is dropped.
                for (NormalizerQueryListener listener : listeners.getOrDefault(key, Collections.emptySet())) {
                    // Each delivery wraps just this one row, so a listener never sees the other
                    // rows of the batch.
                    listener.onEvent(new QueryEvent(entry), history);
                }
            }
        }
    }

    @Override
    public void onControl(ControlEvent event) {
        for (Set<NormalizerQueryListener> listeners : this.listeners.values()) {
            for (NormalizerQueryListener listener : listeners) {
                listener.onControl(event);
            }
        }
        if (progress != null) {
            if (event instanceof ProgressInfo) {
                progress.onProgress(query, (ProgressInfo) event);
            } else if (event instanceof PerformanceInfo) {
                progress.onPerformance(query, (PerformanceInfo) event);
            }
        }
        if (event instanceof DestroyInfo || event instanceof StopInfo) {
            // getAndSet(null) ensures a latch is counted down only once, even if this listener
            // sees both a stop and a destroy.
            NormalizationLatch latch = destroyedCountDownLatch.getAndSet(null);
            if (latch != null) {
                if (event instanceof StopInfo && ((StopInfo) event).reason().error()) {
                    latch.countDownWithReason(((StopInfo) event).reason().message());
                } else {
                    latch.countDown();
                }
            }
        }
    }

    /**
     * Equality compares the listener map, the query and the progress tracker; the latch is left
     * out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NormalizerMultiQueryListener that = (NormalizerMultiQueryListener) o;
        return Objects.equals(listeners, that.listeners) &&
            Objects.equals(query, that.query) &&
            Objects.equals(progress, that.progress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(listeners, query, progress);
    }

    @Override
    public String toString() {
        return "NormalizerMultiQueryListener{" +
            "listeners=" + listeners +
            ", query=" + query +
            ", progress=" + progress +
            '}';
    }
}
