/*
 * Provides asynchronous JSON GET calls against a normalized base URI. Each request runs on the
 * supplied executor, and the response body is parsed by Gson into a Map. Apache HttpClient
 * contexts are kept per thread and discarded after any failure, so that thread's next request
 * starts fresh. getWebIdByPath reduces a response to its WebId field.
 */
package net.elsaza.liverig.plugin.pifetcher;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.Gson;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.Configurable;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jetbrains.annotations.NotNull;

class PIWebApiClient {
  private static final Gson GSON = new Gson();
  private final CloseableHttpClient client;
  private final URI base;
  private final ListeningExecutorService executor;
  /**
   * Each pool thread reuses its own context across requests, and no context is shared between
   * threads.
   */
  private final ThreadLocal<HttpClientContext> context =
      ThreadLocal.withInitial(HttpClientContext::new);


  PIWebApiClient(@NotNull CloseableHttpClient client, @NotNull URI base, @NotNull ExecutorService executor) {
    this.client = client;
    this.base = base;
    this.executor = MoreExecutors.listeningDecorator(executor);
  }

  static URI baseUri(String uri) throws URISyntaxException {
    URI base = new URI(uri);

    String path = base.getPath();
    if (!path.endsWith("/")) {
      path = path + '/';
    }
    return new URI(base.getScheme(), null, base.getHost(), base.getPort(), path, null, null);
  }

  void removeCurrentThreadContext() {
    // Drops only the calling thread's context.
    context.remove();
  }

  @NotNull
  ListenableFuture<Map<?, ?>> get(@NotNull String path, @NotNull final Map<String, String> params) {
    return executor.submit(() -> {
      URIBuilder builder = new URIBuilder(base.resolve(path));
      // Each entry becomes a query parameter, encoded by URIBuilder.
      for (Map.Entry<String, String> entry : params.entrySet()) {
        builder.addParameter(entry.getKey(), entry.getValue());
      }
      URI uri = builder.build();
      // This fixed connect timeout of 120 s replaces only the client's connect timeout; its other
      // configured timeouts are kept.
      RequestConfig defaults = client instanceof Configurable
          ? ((Configurable) client).getConfig() : RequestConfig.DEFAULT;
      RequestConfig config = RequestConfig.copy(defaults).setConnectTimeout(120000).build();
      HttpGet request = new HttpGet(uri);
      request.setConfig(config);
      request.addHeader(HttpHeaders.ACCEPT, "application/json");

      try {
        // BasicResponseHandler throws for statuses of 300 and above, and otherwise returns the
        // body as a string.
        String json = client.execute(request, new BasicResponseHandler(), context.get());
        return GSON.fromJson(json, Map.class);
      } catch (Exception e) {
        // Any failure, including a parse error, discards this thread's context, then rethrows so
        // the returned future fails.
        context.remove();
        throw e;
      }
    });
  }

  @NotNull
  ListenableFuture<String> getWebIdByPath(@NotNull String controller, @NotNull String path) {
    return Futures.transform(
        get(controller, ImmutableMap.of("path", path, "selectedFields", "WebId")),
        data -> (String) data.get("WebId"), MoreExecutors.directExecutor()
    );
  }
}
