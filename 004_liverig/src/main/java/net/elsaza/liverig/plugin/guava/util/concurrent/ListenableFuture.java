package net.elsaza.liverig.plugin.guava.util.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import net.elsaza.liverig.plugin.guava.annotations.GwtCompatible;

/**
 * A {@link Future} that accepts completion listeners. Each listener has an associated
 * executor, and is invoked using this executor once the future's computation is complete.
 */
@GwtCompatible
public interface ListenableFuture<V> extends Future<V> {

  /**
   * Registers a listener to be run on the given executor once the {@code Future}'s computation
   * is complete.
   *
   * @param listener the listener to run when the computation is complete.
   * @param executor the executor to run the listener in.
   */
  void addListener(Runnable listener, Executor executor);
}
