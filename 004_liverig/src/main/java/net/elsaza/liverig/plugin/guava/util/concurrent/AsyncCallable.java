package net.elsaza.liverig.plugin.guava.util.concurrent;

import net.elsaza.liverig.plugin.guava.annotations.Beta;
import net.elsaza.liverig.plugin.guava.annotations.GwtCompatible;

/** Computes a value, possibly asynchronously. */
@FunctionalInterface
@Beta
@GwtCompatible
public interface AsyncCallable<V> {

    /**
     * Computes a value, possibly asynchronously.
     *
     * @return a future whose result is the computed value
     * @throws Exception if unable to compute a result
     */
    ListenableFuture<V> call() throws Exception;
}
