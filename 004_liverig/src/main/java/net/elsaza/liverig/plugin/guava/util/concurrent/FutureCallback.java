package net.elsaza.liverig.plugin.guava.util.concurrent;

import net.elsaza.liverig.plugin.guava.annotations.GwtCompatible;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A callback for accepting the results of a {@link java.util.concurrent.Future} computation
 * asynchronously.
 */
@GwtCompatible
public interface FutureCallback<V> {
    /**
     * Invoked with the result of the {@code Future} computation when it is successful.
     */
    void onSuccess(@Nullable V result);

    /**
     * Invoked when a {@code Future} computation fails or is canceled.
     */
    void onFailure(Throwable t);
}
