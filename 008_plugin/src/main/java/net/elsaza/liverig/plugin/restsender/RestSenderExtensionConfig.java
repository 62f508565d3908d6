/*
 * Configuration for a REST output extension, with getters that trim, default and bound the raw
 * fields. When enabled, create() builds one HTTP client and, if curves are listed, one RestSender
 * per well with a non-empty event type. Each sender is fed by a followed query that samples the
 * last value of each listed curve every events interval. Senders run on an executor requested from
 * the system, and all queries start together through the engine. The output role is declared only
 * when enabled, and validation only requires a uri.
 */
package net.elsaza.liverig.plugin.restsender;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import net.elsaza.live.ElementHandle;
import net.elsaza.live.ElementState;
import net.elsaza.live.ExtensionConfig;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.ExtensionRole;
import net.elsaza.live.Live;
import net.elsaza.live.PrefixedLive;
import net.elsaza.live.Query;
import net.elsaza.live.ValidationBuilder;
import net.elsaza.liverig.util.Default;
import net.elsaza.liverig.util.httpclient.HttpClientFactory;
import net.elsaza.pipes.util.Escapes;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class RestSenderExtensionConfig implements ExtensionConfig {

    /**
     * The defaults equal the maxima, so the queue size and batch limit are each bounded by 512.
     */
    private static final int DEFAULT_QUEUE_SIZE = 512;
    private static final int MAX_QUEUE_SIZE = 512;
    private static final int DEFAULT_BATCH_LIMIT = 512;
    private static final int MAX_BATCH_LIMIT = 512;
    private static final long DEFAULT_RETRY_INTERVAL = 1000L;
    private static final long DEFAULT_EVENTS_INTERVAL = 5000L;
    private static final TimestampMode DEFAULT_TIMESTAMP_MODE = TimestampMode.LIVE;

    /**
     * Nullable, so an absent setting counts as enabled.
     */
    private Boolean                 enabled;
    private String                  uri;
    private String                  username;
    private String                  password;
    private Integer                 queue_size;
    private Integer                 batch_limit;
    private Long                    retry_interval;
    private Long                    events_interval;
    private List<Well>              wells;
    private List<String>            curves;
    private String                  timestamp_mode;

    public enum TimestampMode {
        ADJUSTED, SOURCE, CAPTURE, LIVE;
        @Override
        public String toString() { return name().toLowerCase(Locale.ROOT); }
    }

    public boolean getEnabled() {
        // Only an explicit false disables; both null and true give true.
        return Boolean.FALSE.equals(enabled) ? false : true;
    }

    public String getUri() {
        return Strings.nullToEmpty(uri).trim();
    }

    public String getUsername() {
        return Strings.nullToEmpty(username).trim();
    }

    public String getPassword() {
        return Strings.nullToEmpty(password).trim();
    }

    public int getQueueSize() {
        return Default.positive_or_default(queue_size, DEFAULT_QUEUE_SIZE, MAX_QUEUE_SIZE);
    }

    public int getBatchLimit() {
        return Default.positive_or_default(batch_limit, DEFAULT_BATCH_LIMIT, MAX_BATCH_LIMIT);
    }

    public long getRetryInterval() {
        return Default.positive_or_default(retry_interval, DEFAULT_RETRY_INTERVAL);
    }

    public long getEventsInterval() {
        return Default.positive_or_default(events_interval, DEFAULT_EVENTS_INTERVAL);
    }

    public List<Well> getWells() {
        // Returns a read-only view, or an empty list when the field is unset.
        return (wells != null) ? Collections.unmodifiableList(wells) : Collections.emptyList();
    }

    public List<String> getCurves() {
        return (curves != null) ? Collections.unmodifiableList(curves) : Collections.emptyList();
    }

    public TimestampMode getTimestampMode() {
        try {
            // The match ignores case, so "Capture" gives CAPTURE. A null setting throws
            // NullPointerException and an unknown name throws IllegalArgumentException; both fall
            // back to LIVE.
            return TimestampMode.valueOf(timestamp_mode.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException e) {
            return DEFAULT_TIMESTAMP_MODE;
        }
    }

    /**
     * Every non-LIVE mode renames its column to timestamp, so each row carries the same field name
     * whichever source is chosen. The default branch cannot be reached with the four constants.
     */
    private String getTimestampQueryFragment() {
        switch (getTimestampMode()) {
            case LIVE:
                return "timestamp#";
            case ADJUSTED:
                return "adjusted_index_timestamp# as timestamp";
            case CAPTURE:
                return "capture_timestamp# as timestamp";
            case SOURCE:
                return "index_timestamp# as timestamp";
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public String summarize() {
        return getUri();
    }

    @Override
    public Set<ExtensionRole> roles() {
        return getEnabled() ? Collections.singleton(ExtensionRole.OUTPUT) : Collections.emptySet();
    }

    @Override
    public ValidationBuilder validate(ValidationBuilder v) {
        // Checks the raw field, so a uri made only of spaces passes here but gives an empty URI in
        // create().
        return v.requiredValue(uri, "uri");
    }

    @Override
    public ElementHandle create(PrefixedLive live, ExtensionQualifier qualifier) throws Exception {
        if (getEnabled()) {
            // A malformed uri throws URISyntaxException out of create().
            URI uri = new URI(getUri());

            Executor executor   = live.system().requestUnsafeExecutor("restsender");
            Live.Engine engine  = live.engine();

            HttpClientBuilder builder = HttpClientFactory.httpClientBuilder(getUsername(), getPassword(), 15000);
            builder = HttpClientFactory.setUserAgent(builder, live.liveVersion().toString(), live.pluginVersion().toString());
            CloseableHttpClient client = builder.build();
            live.describeAction("HTTP client for " + uri, client);

            // Null curve names become empty strings, and each name is escaped for use in the query
            // text.
            List<String> curves = getCurves().stream()
                    .map(Strings::nullToEmpty).map(Escapes::formatString).collect(Collectors.toList());
            // With no curves, no sender or query is created, although the client is already built.
            if (!curves.isEmpty()) {
                List<Well> wells = getWells().stream().filter(Well::isValid).collect(Collectors.toList());
                List<Query> queries = new ArrayList<>(wells.size());
                for (Well well : wells) {
                    // Each well gets its own queue and worker, and all of them share the one
                    // client.
                    RestSender sender = new RestSender(client, uri, getQueueSize(), getBatchLimit(), getRetryInterval());
                    live.describeAction("REST sender for " + well.getEventType() + " to " + uri, sender);
                    // The query delivers its rows to this sender's listener.
                    queries.add(new Query(makeQuery(well, curves)).listenWith(sender.listener()).follow());
                    // Starts the sender's loop, which blocks on its queue until rows arrive.
                    executor.execute(sender);
                }
                engine.runQueries(queries.toArray(new Query[0]));
            }
        }
        // Returned in every case, including when the extension is disabled.
        return new ElementHandle.Default(live);
    }

    private String makeQuery(Well well, List<String> curves) {
        StringBuilder sb = new StringBuilder(Escapes.safeIdentifier(well.getEventType())).append(" mnemonic:(");
        Joiner.on('|').appendTo(sb, curves);
        sb.append(") ").append("=> last(*) every ").append(getEventsInterval()).append(" ms => @yield => ")
                .append(getTimestampQueryFragment()).append(", mnemonic, value#, uom");
        return sb.toString();
    }

    @Override
    public ElementState test(ExtensionQualifier qualifier) throws Exception {
        // Reports OK without checking the endpoint.
        return ElementState.OK;
    }

    public static class Well {
        private String event_type;

        public String getEventType() {
            return Strings.nullToEmpty(event_type);
        }

        public boolean isValid() {
            // Wells failing this check are skipped in create().
            return !Strings.isNullOrEmpty(event_type);
        }
    }
}
