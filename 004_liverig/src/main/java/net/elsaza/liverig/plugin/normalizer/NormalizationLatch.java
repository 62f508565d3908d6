/*
 * Extends CountDownLatch so that each count-down can carry a text reason. awaitWithReason blocks
 * until the count reaches zero and then returns every collected reason joined by newlines.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NormalizationLatch extends CountDownLatch {
    /**
     * A copy-on-write list lets counting threads add reasons while the waiting thread copies them.
     */
    private final List<String> reasonList = new CopyOnWriteArrayList<>();

    public NormalizationLatch(int count) {
        super(count);
    }

    public void countDownWithReason(@Nullable String reason) {
        // Null or empty reasons are dropped but the count still falls, so a latch of 2 counted
        // down with "a" and then null returns "a".
        if(!Strings.isNullOrEmpty(reason))
            reasonList.add(reason);
        countDown();
    }

    @NotNull
    private List<String> reason() {
        return ImmutableList.copyOf(reasonList);
    }

    @NotNull
    public String awaitWithReason() throws InterruptedException {
        await();
        // With no reasons this returns an empty string.
        return String.join("\n", reason());
    }
}
