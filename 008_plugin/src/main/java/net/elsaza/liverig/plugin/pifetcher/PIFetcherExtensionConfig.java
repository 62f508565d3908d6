/*
 * Holds the settings of an input extension that polls configured points from a web API server and
 * feeds them to the live engine as events. String getters are null-safe and trimmed, and numeric
 * getters pass the raw value to Default.positive_or_default with the class constants as fallbacks.
 * On create, one HTTP client, one scheduler and one HTTP pool are built and shared by all enabled
 * points. Each point then gets a SendToLive processor, and PIFetcherFactory starts that point's
 * fetcher once its WebId is known.
 */
package net.elsaza.liverig.plugin.pifetcher;

import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.elsaza.live.ElementHandle;
import net.elsaza.live.ElementState;
import net.elsaza.live.EventLobby;
import net.elsaza.live.ExtensionConfig;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.ExtensionRole;
import net.elsaza.live.PrefixedLive;
import net.elsaza.live.ValidationBuilder;
import net.elsaza.liverig.plugin.curves.StandardCurves;
import net.elsaza.liverig.util.Default;
import net.elsaza.liverig.util.httpclient.HttpClientFactory;
import net.elsaza.pipes.time.Clock;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.google.common.base.Strings.nullToEmpty;
import static java.lang.Boolean.TRUE;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptySet;
import static java.util.Collections.unmodifiableList;

public class PIFetcherExtensionConfig implements ExtensionConfig {

  private static final int DEFAULT_THREADS = 4;
  private static final long DEFAULT_FETCH_INTERVAL = 15000;
  private static final long DEFAULT_RETRY_INTERVAL = 15000;
  private static final long DEFAULT_WEBID_RETRY_INTERVAL = 15000;
  private static final int DEFAULT_TIMEOUT = 15000;
  private static final long DEFAULT_TTL = 15000;

  private Boolean enabled;
  private String uri;
  private String username;
  private String password;
  private String event_type;
  private List<Point> points;
  private Boolean insertEventRaw;
  private Integer threads;
  private Long fetch_interval;
  private Long retry_interval;
  private Long webid_retry_interval;
  private Integer timeout;
  private Long ttl;

  public boolean getEnabled() {
    // Null counts as enabled, so only an explicit false in the config turns the extension off.
    return !Boolean.FALSE.equals(enabled);
  }

  @NotNull
  public String getUri() {
    return nullToEmpty(uri).trim();
  }

  @NotNull
  public String getUsername() {
    return nullToEmpty(username).trim();
  }

  @NotNull
  public String getPassword() {
    return nullToEmpty(password).trim();
  }

  @NotNull
  public String getEventType() {
    return nullToEmpty(event_type).trim();
  }

  @NotNull
  public List<Point> getPoints() {
    // A null list gives an empty list, and a set list is returned as a read-only view, so callers
    // cannot change the config through it.
    return points == null ? emptyList() : unmodifiableList(points);
  }

  public int getThreads() {
    return Default.positive_or_default(threads, DEFAULT_THREADS);
  }

  public long getFetchInterval() {
    return Default.positive_or_default(fetch_interval, DEFAULT_FETCH_INTERVAL);
  }

  public int getTimeout() {
    return Default.positive_or_default(timeout, DEFAULT_TIMEOUT);
  }

  public long getTTL() {
    return Default.positive_or_default(ttl, DEFAULT_TTL);
  }

  public long getRetryInterval() {
    return Default.positive_or_default(retry_interval, DEFAULT_RETRY_INTERVAL);
  }

  public long getWebIdRetryInterval() {
    return Default.positive_or_default(webid_retry_interval, DEFAULT_WEBID_RETRY_INTERVAL);
  }

  @Override
  public String summarize() {
    return getUri();
  }

  @Override
  public Set<ExtensionRole> roles() {
    // A disabled config declares no role at all; an enabled one declares INPUT only.
    return getEnabled() ? Collections.singleton(ExtensionRole.INPUT) : emptySet();
  }

  @Override
  public ValidationBuilder validate(ValidationBuilder builder) {
    // Checks the raw fields rather than the trimmed getters.
    return builder.requiredValue(uri, "uri").requiredValue(event_type, "event_type");
  }

  public ElementHandle create(PrefixedLive live, ExtensionQualifier qualifier, @Nullable DataNormalizationQualifier dataNormalizationQualifier) throws Exception {
    // Every create overload ends in the four-argument one, with a null qualifier when none is
    // passed; the package-private overloads also let a caller supply its own factory.
    return create(live, qualifier, new PIFetcherFactory(this), dataNormalizationQualifier);
  }

  @Override
  public ElementHandle create(PrefixedLive live, ExtensionQualifier qualifier) throws Exception {
    return create(live, qualifier, new PIFetcherFactory(this));
  }

  ElementHandle create(PrefixedLive live, ExtensionQualifier qualifier, PIFetcherFactory factory) throws Exception {
    return create(live, qualifier, factory, null);
  }

  ElementHandle create(PrefixedLive live, ExtensionQualifier qualifier, PIFetcherFactory factory, @Nullable DataNormalizationQualifier dataNormalizationQualifier) throws Exception {
    // A disabled config starts nothing but still returns a handle.
    if (getEnabled()) {
      // Normalizes the base so relative paths resolve beneath it; a malformed uri throws
      // URISyntaxException out of create.
      URI base = PIWebApiClient.baseUri(getUri());
      // Disabled points are dropped here, before the pool is sized from this list.
      List<Point> pointList = getPoints().stream().filter(Point::getEnabled).collect(Collectors.toList());
      // A single scheduler thread is shared by every point's periodic fetch and by WebId retries.
      ScheduledExecutorService executor = live.system().requestScheduledExecutor(1, "scheduler");
      // The second argument is twice the enabled point count, but at least 1. For example, 3
      // points give 6, and 0 points give 1.
      ExecutorService httpExecutor = live.system().requestExecutor(getThreads(), Math.max(1, 2 * pointList.size()), "httpclient");
      EventLobby lobby = live.engine().getEventLobby();
      Clock clock = live.time().clock();

      HttpClientBuilder builder = HttpClientFactory.httpClientBuilder(getUsername(), getPassword(), getTimeout());
      // The user agent carries the live and plugin versions.
      builder = HttpClientFactory.setUserAgent(builder, live.liveVersion().toString(), live.pluginVersion().toString());
      builder = builder
          .setConnectionTimeToLive(getTTL(), TimeUnit.MILLISECONDS);
      CloseableHttpClient httpClient = builder.build();

      live.describeAction("HTTP client for " + base, httpClient);

      // One client and one HTTP pool are shared by all points.
      PIWebApiClient client = new PIWebApiClient(httpClient, base, httpExecutor);

      // Looked up once, outside the loop, and passed to every point's processor.
      StandardCurves standardCurves = live.system().getPluginService(StandardCurves.class);
      for (Point point : pointList) {
        // Only an explicit true enables raw insertion, so null means off, the opposite of the
        // enabled default.
        PIFetcher.ItemProcessor itemProcessor = new PIFetcher.SendToLive(lobby, getEventType(), qualifier, point, standardCurves, dataNormalizationQualifier, TRUE.equals(insertEventRaw));
        // Returns at once; the fetcher starts later, when the point's WebId future completes.
        factory.runPointFetcher(point, client, executor, itemProcessor, clock);
      }
    }

    return new ElementHandle.Default(live);
  }

  public ElementState test(ExtensionQualifier qualifier) throws Exception {
    // Always reports OK without contacting the server.
    return ElementState.OK;
  }

  public static class Point {
    private Boolean enabled;
    private String webid;
    private String path;
    private String name;
    private String mnemonic;
    private String collection;
    private String well;
    private String rig;
    private String rigId;
    private String uom;

    public boolean getEnabled() {
      return !Boolean.FALSE.equals(enabled);
    }

    @NotNull
    public String getWebId() {
      return nullToEmpty(webid).trim();
    }

    @NotNull
    public String getPath() {
      return nullToEmpty(path).trim();
    }

    @NotNull
    public String getName() {
      return nullToEmpty(name).trim();
    }

    @NotNull
    public String getMnemonic() {
      return nullToEmpty(mnemonic).trim();
    }

    @NotNull
    public String getCollection() {
      return nullToEmpty(collection).trim();
    }

    @NotNull
    public String getWell() {
      return nullToEmpty(well).trim();
    }

    public String getRig() {
      return nullToEmpty(rig).trim();
    }

    public String getRigId() {
      return nullToEmpty(rigId).trim();
    }

    /**
     * The map always has pi_point, mnemonic and well. It gets collection when the raw field is
     * non-null, even if blank, and rig otherwise. For example, collection "" and rig "R1" give
     * collection="" and no rig key.
     */
    ImmutableMap<String, Object> getExtra() {
      ImmutableMap.Builder mapBuilder = ImmutableMap.builder();
      mapBuilder.put("pi_point", getName())
          .put("mnemonic", getMnemonic())
          .put("well", getWell());

      if (collection != null)
        mapBuilder.put("collection", getCollection());
      else
        mapBuilder.put("rig", getRig());
      return mapBuilder.build();
    }

    @NotNull
    public String getUom() {
      return nullToEmpty(uom).trim();
    }
  }

  public interface DataNormalizationQualifier {
    String convertName(Object point);
  }
}
