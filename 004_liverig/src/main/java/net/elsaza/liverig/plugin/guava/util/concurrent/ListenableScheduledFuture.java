package net.elsaza.liverig.plugin.guava.util.concurrent;

import java.util.concurrent.ScheduledFuture;

import net.elsaza.liverig.plugin.guava.annotations.Beta;
import net.elsaza.liverig.plugin.guava.annotations.GwtCompatible;

/**
 * Combines the {@link ScheduledFuture} and {@link ListenableFuture} interfaces.
 */
@Beta
@GwtCompatible
public interface ListenableScheduledFuture<V> extends ScheduledFuture<V>, ListenableFuture<V> {}
