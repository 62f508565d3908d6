/*
 * Starts normalization by building one query per distinct curve filter plus one query for
 * messages, binding each to a listener, and running them all together on the engine. Curve sources
 * whose combined filters build equal queries share one multi-query listener. Without a span the
 * queries follow incoming data, and with a span they cover that range. An optional latch, sized to
 * the number of queries, is handed to every listener.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import net.elsaza.live.EventLobby;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.Live;
import net.elsaza.live.Query;
import net.elsaza.liverig.plugin.curves.CurveSource;
import net.elsaza.liverig.plugin.curves.StandardCurves;
import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataNormalizationService {
    @Nullable
    private final DepthNormalizerService depthNormalizerService;
    @NotNull
    private final AdjustedTimestampResolutionService adjustedTimestampResolutionService;

    public DataNormalizationService(@NotNull AdjustedTimestampResolutionService adjustedTimestampResolutionService) {
        this(null, adjustedTimestampResolutionService);
    }

    public DataNormalizationService(@Nullable DepthNormalizerService depthNormalizerService,
                                    @NotNull AdjustedTimestampResolutionService adjustedTimestampResolutionService) {
        this.depthNormalizerService = depthNormalizerService;
        this.adjustedTimestampResolutionService = adjustedTimestampResolutionService;
    }

    /**
     * Shared by start and reprocess. On the plain start path span, progress, extraFilter and
     * completeLatch are null, and span == null is also passed to each listener.
     */
    private Live.Action start(Live live, ExtensionQualifier normalizerInstance, StandardCurves standardCurves, @Nullable String targetMessageMnemonic, String filter, final String eventType, Map<String, CurveSource> sources, final boolean ignoreUnitErrors, final boolean ignoreMissingUnits, final ExtraFieldsSource extraFields, final boolean saveRawFields, String span, DataNormalizationProgress progress, String extraFilter, @Nullable AtomicReference<NormalizationLatch> completeLatch, String normalizerConfigHash) throws Exception {
        Live.Engine engine = live.engine();
        EventLobby lobby = engine.getEventLobby();
        // Keyed by query, so curves whose combined filter builds an equal query land on the same
        // listener.
        Map<Query, AssetQueryListener> responses = new HashMap<>();
        Function<Query, NormalizerMultiQueryListener> newListeners = q -> new NormalizerMultiQueryListener(q, progress);
        final String description = "Normalization for " + normalizerInstance;
        for (Map.Entry<String, CurveSource> source : sources.entrySet()) {
            String targetMnemonic = source.getKey();
            CurveSource curve = source.getValue();
            // There is one listener per target mnemonic, carrying that curve's source, mnemonic,
            // depth mnemonic and default unit.
            NormalizerQueryListener listener = new NormalizerQueryListener(lobby, normalizerInstance, standardCurves, eventType, curve.source(), curve.filter(), curve.mnemonic(), targetMnemonic, curve.depth_mnemonic(), curve.default_unit(), ignoreUnitErrors, ignoreMissingUnits, extraFields, saveRawFields, span == null, normalizerConfigHash, depthNormalizerService, adjustedTimestampResolutionService);
            ((NormalizerMultiQueryListener) responses.computeIfAbsent(new Query(makeQuery(filter, curve.filter(), extraFilter)).description(description), newListeners)).add(listener);
        }
        // Messages get their own query, which uses a fixed message filter in place of a curve
        // filter together with the same global and extra filters.
        Query msgQuery = new Query(makeQuery(filter, "(object:message || REMK:*)", extraFilter)).description(description);
        NormalizerMessageQueryListener msgListener = new NormalizerMessageQueryListener(msgQuery, lobby, normalizerInstance, eventType, targetMessageMnemonic, "md", span == null, progress, depthNormalizerService, adjustedTimestampResolutionService);
        responses.put(msgQuery, msgListener);
        // The count equals the map size, which is the distinct curve queries plus the message
        // query. For example, three curves sharing two filters give a count of 3.
        if (completeLatch != null) {
            NormalizationLatch destroyedCountDownLatch = new NormalizationLatch(responses.size());
            responses.values().forEach(l -> l.setDestroyedCountDownLatch(destroyedCountDownLatch));
            completeLatch.set(destroyedCountDownLatch);
        }

        // Each query is bound to its listener with synchronous delivery forced. It then follows
        // live data when no span is given, or covers the span otherwise.
        Live.Action action = engine.runQueries(responses.entrySet().stream().map(r -> r.getKey().listenWith(r.getValue()).forceSyncListener()).map(query -> span == null ? query.follow() : query.span(span)).toArray(Query[]::new));
        return action;
    }

    /**
     * Passes no span, progress, extra filter or latch, so the queries follow incoming data.
     */
    public Live.Action start(Live live, ExtensionQualifier normalizerInstance, StandardCurves standardCurves, @Nullable String targetMessageMnemonic, String filter, String eventType, Map<String, CurveSource> sources, boolean ignoreUnitErrors, boolean ignoreMissingUnits, ExtraFieldsSource extraFields, boolean saveRawFields, String normalizerConfigHash) throws Exception {
        return start(live, normalizerInstance, standardCurves, targetMessageMnemonic, filter, eventType, sources, ignoreUnitErrors, ignoreMissingUnits, extraFields, saveRawFields, null, null, null, null, normalizerConfigHash);
    }

    /**
     * Runs over the given span and publishes the latch through completeLatch.
     */
    public Live.Action reprocess(Live live, ExtensionQualifier normalizerInstance, StandardCurves standardCurves, @Nullable String targetMessageMnemonic, String filter, String eventType, Map<String, CurveSource> sources, boolean ignoreUnitErrors, boolean ignoreMissingUnits, ExtraFieldsSource extraFields, boolean saveRawFields, String span, DataNormalizationProgress progress, String extraFilter, AtomicReference<NormalizationLatch> completeLatch, String normalizerConfigHash) throws Exception {
        return start(live, normalizerInstance, standardCurves, targetMessageMnemonic, filter, eventType, sources, ignoreUnitErrors, ignoreMissingUnits, extraFields, saveRawFields, span, progress, extraFilter, completeLatch, normalizerConfigHash);
    }

    /**
     * For example, global well:A, local type:x and a null extra give "well:A (type:x)
     * .flags:'noasync,nocount,nocache' ". An empty local filter gets no parentheses, and null
     * parts become empty strings.
     */
    private static String makeQuery(String globalFilter, String localFilter, String extraFilter) {
        String queryFilter = Strings.nullToEmpty(localFilter);
        queryFilter = queryFilter.isEmpty() ? queryFilter : '(' + queryFilter + ')';
        return Strings.nullToEmpty(globalFilter) + ' ' + queryFilter + " .flags:'noasync,nocount,nocache' " + Strings.nullToEmpty(extraFilter);
    }


}
