package net.elsaza.liverig.plugin.normalizer;

import net.elsaza.live.QueryListener;

import org.jetbrains.annotations.Nullable;

/**
 * A normalization query listener that counts down the given latch once its query is destroyed or
 * stopped.
 */
public interface AssetQueryListener extends QueryListener {
    void setDestroyedCountDownLatch(@Nullable NormalizationLatch countDownLatch);
}
