package net.elsaza.liverig.plugin.guava.util.concurrent;

import net.elsaza.liverig.plugin.guava.annotations.GwtCompatible;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Transforms a value, possibly asynchronously.
 */
@FunctionalInterface
@GwtCompatible
public interface AsyncFunction<I, O> {

    /**
     * Returns an output {@code Future} to use in place of the given {@code input}.
     *
     * @param input Function argument (possibly null)
     * @return A {@code ListenableFuture} derived from {@code input}
     * @throws Exception to fail the output future
     */
    ListenableFuture<O> apply(@Nullable I input) throws Exception;
}
