/*
 * Turns a configured point into a running PIFetcher in two stages: resolve the point's WebId, then
 * build a fetcher with the config's fetch and retry intervals and run it. A configured WebId is
 * used directly. Otherwise it is looked up by point path and retried at the WebId retry interval
 * until it succeeds. All callbacks use directExecutor, so they run on whichever thread completes
 * the future.
 */
package net.elsaza.liverig.plugin.pifetcher;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.elsaza.pipes.time.Clock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PIFetcherFactory {
  private static final Logger LOGGER = LoggerFactory.getLogger(PIFetcherFactory.class);

  private final PIFetcherExtensionConfig config;

  PIFetcherFactory(PIFetcherExtensionConfig config) {
    this.config = config;
  }

  public void runPointFetcher(PIFetcherExtensionConfig.Point point, PIWebApiClient client, ScheduledExecutorService executor, PIFetcher.ItemProcessor itemProcessor, Clock clock) {
    Futures.addCallback(getPointFetcher(point, client, executor, itemProcessor, clock), new FutureCallback<PIFetcher>() {
      @Override
      public void onSuccess(PIFetcher result) {
        // With a configured WebId, this runs synchronously in the caller's thread. After a path
        // lookup, it runs on the HTTP pool thread that delivered the result.
        result.run();
      }

      @Override
      public void onFailure(Throwable t) {
        // Reached when the point has neither a WebId nor a path, or when constructing the
        // PIFetcher throws; path lookups themselves never fail this future.
        LOGGER.warn("Failure fetching WebId ({})", t.getMessage());
      }
    }, MoreExecutors.directExecutor());
  }

  public ListenableFuture<PIFetcher> getPointFetcher(PIFetcherExtensionConfig.Point point, PIWebApiClient client, ScheduledExecutorService executor, PIFetcher.ItemProcessor itemProcessor, Clock clock) {
    return Futures.transform(
        fetchWebId(point, client, executor),
        webId -> new PIFetcher(
            client, webId, executor, itemProcessor,
            config.getFetchInterval(), config.getRetryInterval(), clock
        ),
        MoreExecutors.directExecutor()
    );
  }

  public ListenableFuture<String> fetchWebId(PIFetcherExtensionConfig.Point point, PIWebApiClient client, ScheduledExecutorService executor) {
    // A WebId takes precedence over a path, and a whitespace-only value counts as empty because
    // the getters trim.
    String webid = point.getWebId();
    if (!Strings.isNullOrEmpty(webid))
      return Futures.immediateFuture(webid);

    String path = point.getPath();
    if (!Strings.isNullOrEmpty(path))
      return fetchWebIdByPointPath(path, client, executor);

    return Futures.immediateFailedFuture(new IllegalArgumentException("Missing WebId source"));
  }

  private ListenableFuture<String> fetchWebIdByPointPath(final String path, final PIWebApiClient client, final ScheduledExecutorService executor) {
    LOGGER.info("Fetching WebId for {}", path);
    // This future is only ever set on success, so a bad path keeps retrying and never reaches
    // onFailure.
    final SettableFuture<String> future = SettableFuture.create();
    final FutureCallback<String> callback = new FutureCallback<String>() {
      @Override
      public void onSuccess(String result) {
        future.set(result);
      }

      @Override
      public void onFailure(Throwable t) {
        LOGGER.warn("Error fetching WebId for {}", path, t);
        // Passing this reuses the same callback, so each failed retry schedules another after the
        // WebId retry interval (15000 ms by default) and logs a warning each time.
        executor.schedule(() -> Futures.addCallback(getWebIdByPointPath(client, path), this, MoreExecutors.directExecutor()), config.getWebIdRetryInterval(), TimeUnit.MILLISECONDS);
      }
    };
    Futures.addCallback(getWebIdByPointPath(client, path), callback, MoreExecutors.directExecutor());
    return future;
  }

  private static ListenableFuture<String> getWebIdByPointPath(PIWebApiClient client, String path) {
    return client.getWebIdByPath("points", path);
  }
}
