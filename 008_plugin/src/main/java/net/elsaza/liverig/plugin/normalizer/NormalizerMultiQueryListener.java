/*
 * Spreads the rows of one shared query across many NormalizerQueryListeners, grouped by the source
 * mnemonic each one reads. Each row goes only to the listeners whose mnemonic is a key in that
 * row. Control events go to every child first, and are then handled here for progress and for this
 * listener's own completion latch.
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
     * Keyed by source mnemonic. The set keeps the same listener from being registered twice under
     * one mnemonic.
     */
    private final Map<String, Set<NormalizerQueryListener>> listeners = new HashMap<>();
    @NotNull
    private final Query query;
    @Nullable
    private final DataNormalizationProgress progress;
    @NotNull
    private final transient AtomicReference<NormalizationLatch> destroyedCountDownLatch = new AtomicReference<>();

    NormalizerMultiQueryListener(@NotNull Query query, @Nullable DataNormalizationProgress progress) {
        this.query = query;
        this.progress = progress;
    }

    void add(NormalizerQueryListener listener) {
        // Groups the listener under its getSourceMnemonic value and creates the set on first use.
        listeners.computeIfAbsent(listener.getSourceMnemonic(), k -> new HashSet<>()).add(listener);
    }

    @Override
    public void setDestroyedCountDownLatch(@Nullable NormalizationLatch destroyedCountDownLatch) {
        this.destroyedCountDownLatch.set(destroyedCountDownLatch);
    }

    @Override
    public void onEvent(QueryEvent event, boolean history) {
        for (Map<String, Object> entry: event) {
            // Dispatch is driven by the keys of the row. For example, a row with ROP and HKLD
            // reaches the listeners of both mnemonics, each receiving it as a single-row
            // QueryEvent. A row with no matching key reaches no one.
            for (String mnemonic: entry.keySet()) {
                for (NormalizerQueryListener listener: listeners.getOrDefault(mnemonic, Collections.emptySet())) {
                    listener.onEvent(new QueryEvent(entry), history);
                }
            }
        }
    }

    @Override
    public void onControl(ControlEvent event) {
        // Children receive DestroyInfo and StopInfo too, so they can release their own latches
        // before this listener releases its own.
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
            // getAndSet(null) releases this latch once only, for the first destroy or stop event.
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
