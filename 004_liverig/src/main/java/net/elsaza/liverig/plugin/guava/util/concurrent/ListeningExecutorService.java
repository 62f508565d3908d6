package net.elsaza.liverig.plugin.guava.util.concurrent;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.elsaza.liverig.plugin.guava.annotations.GwtIncompatible;

/**
 * An {@link ExecutorService} that returns {@link ListenableFuture} instances.
 */
@GwtIncompatible
public interface ListeningExecutorService extends ExecutorService {
  /**
   * {@inheritDoc}
   *
   * @return a {@code ListenableFuture} representing pending completion of the task
   */
  @Override
  <T> ListenableFuture<T> submit(Callable<T> task);

  /**
   * {@inheritDoc}
   *
   * @return a {@code ListenableFuture} representing pending completion of the task
   */
  @Override
  ListenableFuture<?> submit(Runnable task);

  /**
   * {@inheritDoc}
   *
   * @return a {@code ListenableFuture} representing pending completion of the task
   */
  @Override
  <T> ListenableFuture<T> submit(Runnable task, T result);

  /**
   * {@inheritDoc}
   */
  @Override
  <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
      throws InterruptedException;

  /**
   * {@inheritDoc}
   */
  @Override
  <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
      throws InterruptedException;
}
