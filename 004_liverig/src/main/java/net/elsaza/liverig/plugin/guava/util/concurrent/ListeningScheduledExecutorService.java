package net.elsaza.liverig.plugin.guava.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.elsaza.liverig.plugin.guava.annotations.Beta;
import net.elsaza.liverig.plugin.guava.annotations.GwtIncompatible;

/**
 * Combines the {@link ScheduledExecutorService} interface with the
 * {@link ListeningExecutorService} interface. The scheduling methods return
 * {@link ListenableScheduledFuture} instances.
 */
@Beta
@GwtIncompatible
public interface ListeningScheduledExecutorService
    extends ScheduledExecutorService, ListeningExecutorService {

  /**
   * {@inheritDoc}
   *
   * @return a {@code ListenableScheduledFuture} representing pending completion of the task
   */
  @Override
  ListenableScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit);

  /**
   * {@inheritDoc}
   *
   * @return a {@code ListenableScheduledFuture} that will hold the future value of the
   * {@code Callable}
   */
  @Override
  <V> ListenableScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit);

  /**
   * {@inheritDoc}
   *
   * @return a {@code ListenableScheduledFuture} representing pending completion of the task
   */
  @Override
  ListenableScheduledFuture<?> scheduleAtFixedRate(
      Runnable command, long initialDelay, long period, TimeUnit unit);

  /**
   * {@inheritDoc}
   *
   * @return a {@code ListenableScheduledFuture} representing pending completion of the task
   */
  @Override
  ListenableScheduledFuture<?> scheduleWithFixedDelay(
      Runnable command, long initialDelay, long delay, TimeUnit unit);
}
