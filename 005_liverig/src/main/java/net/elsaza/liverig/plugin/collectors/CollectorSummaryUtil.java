/*
 * Builds and maintains collector status summaries: it pulls source lists, metadata and system
 * disk/NTP sections out of raw collector events, derives per-source ONLINE/BACKLOG/OFFLINE status
 * from heartbeat timestamps held in caller-supplied caches, and reads and rewrites the
 * "collector_summary" and "assets" state entries of assets and collectors.
 * getCollectorSourceSummaries is the main read path: filterSources picks and enriches sources, one
 * of the cache lookups finds their summaries, and the results are filled from the event. Every
 * AUTO-level write goes through setAssetCollectorState or setCollectorState, which take a function
 * from the old entry to the new value, skip the write when it returns null, and skip it again when
 * the new entry equals the old. The write and removal helpers are static synchronized, so they
 * share the class lock.
 */
package net.elsaza.liverig.plugin.collectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.elsaza.live.LiveJson;
import net.elsaza.liverig.plugin.assets.AssetKey;
import net.elsaza.liverig.plugin.assets.AssetStateService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.StateEntry;
import net.elsaza.liverig.plugin.collectors.AssetObserverToUpdateCollectorStatus.InstanceSource;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import net.elsaza.liverig.util.SafeConsumer;
import net.elsaza.pipes.time.Clock;
import net.elsaza.pipes.types.Type;

import org.apache.commons.lang.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class CollectorSummaryUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(CollectorSummaryUtil.class);

    /**
     * Keys added to each copied source map by filterSources, holding the requests taken from the
     * config source and from its matching running config source.
     */
    static final String SOURCE_REQUESTS_CONFIG = "requestsConfig";
    static final String SOURCE_REQUESTS_RUNNING_CONFIG = "requestsRunningConfig";
    /**
     * Key of the requests list inside a source map; it is also the one key ignored when pairing a
     * config source with its running config source.
     */
    public static final String REQUESTS = "requests";

    /**
     * Throws so that even a reflective call cannot create an instance of this static-only class.
     */
    private CollectorSummaryUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Returns event[configStr]["sources"] when both levels have the expected type, otherwise an
     * empty list, so callers never get null. It is called with "config" and "runningConfig"; a
     * returned non-empty list is the event's own list object.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    private static List<?> extractSourcesList(@NotNull Map<String, Object> event, @NotNull String configStr) {
        Object config = event.get(configStr);
        if(!(config instanceof Map)) {
            return Collections.emptyList();
        }

        final Object sources = ((Map) config).get("sources");
        if(!(sources instanceof List)) {
            return Collections.emptyList();
        }

        return (List<?>) sources;
    }

    /**
     * The metadata under "liverig__metadata" may arrive as a map or as a JSON string. A map is
     * returned as is, a non-empty string is parsed, and a missing value, an empty string or any
     * parse exception gives null instead of an error.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    static Map<?, ?> extractMetadataMap(@NotNull Map<?, ?> map) {
        Object value = map.get("liverig__metadata");
        if(value instanceof Map) {
            return (Map<?, ?>) value;
        }

        String strValue = Type.STRING.cast(value);
        if(!Strings.isNullOrEmpty(strValue)) {
            try {
                return LiveJson.fromJson(strValue, Map.class);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Walks system → disk → data and returns an empty map at the first level that is missing or
     * not a map; for example {"system":{"disk":{}}} gives an empty map.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    static Map<?, ?> extractDisk(@NotNull Map<?, ?> map) {
        Object system = map.get("system");
        if(!(system instanceof Map)) {
            return Collections.emptyMap();
        }

        Object disk = ((Map) system).get("disk");
        if(!(disk instanceof Map)) {
            return Collections.emptyMap();
        }

        Object data = ((Map) disk).get("data");
        return (data instanceof Map) ? (Map<?, ?>) data : Collections.emptyMap();
    }

    /**
     * Same two-level walk as extractDisk, system → ntp, with an empty map when either level is
     * missing or not a map.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    static Map<?, ?> extractNtp(@NotNull Map<?, ?> map) {
        Object system = map.get("system");
        if(!(system instanceof Map)) {
            return Collections.emptyMap();
        }

        Object ntp = ((Map) system).get("ntp");
        return (ntp instanceof Map) ? (Map<?, ?>) ntp : Collections.emptyMap();
    }

    /**
     * Collector "assets" state can hold AssetKey objects or plain maps with assetType, assetName
     * and assetId (the shape left after JSON deserialization), and both are accepted. Other
     * elements, and maps without an id or type, are dropped; a null entry or non-collection data
     * gives an empty set. The result is a new set, so equal keys collapse.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    static Set<AssetKey> getAssetsFromCollectorState(@Nullable StateEntry stateEntry) {
        if(stateEntry != null) {
            Object obj = stateEntry.getData();
            if(obj instanceof Collection) {
                Collection<Object> values = (Collection<Object>) obj;
                return values.stream()
                        .map(o -> {
                            if(o instanceof AssetKey) {
                                return o;
                            } else if(o instanceof Map) {
                                Map<String, String> map = (Map<String, String>) o;
                                final String assetType = Type.STRING.cast(map.get("assetType"));
                                final String assetName = Type.STRING.cast(map.get("assetName"));
                                final String assetId = Type.STRING.cast(map.get("assetId"));

                                // assetName is not required; a key is built from type and id alone
                                // when the name is missing.
                                if(!Strings.isNullOrEmpty(assetId) && !Strings.isNullOrEmpty(assetType)) {
                                    return new AssetKey(assetType, assetId, assetName);
                                }
                            }
                            return null;
                        })
                        .filter(Objects::nonNull)
                        .map(o -> (AssetKey) o)
                        .collect(Collectors.toSet());
            }
        }
        return Collections.emptySet();
    }

    /**
     * Returns a new mutable map from collector instance to summary, so callers can add or remove
     * entries and hand the map back as a new state value. Non-string keys are skipped; values that
     * are not yet CollectorSummary objects are converted through a JSON tree, and every value is
     * wrapped in new CollectorSummary(...). A null entry or non-map data gives an empty map.
     */
    @NotNull
    static Map<String, CollectorSummary> getCollectorMapFromAssetState(@Nullable StateEntry stateEntry) {
        Map<String, CollectorSummary> collectors = new HashMap<>();
        if(stateEntry != null) {
            Object obj = stateEntry.getData();
            if(obj instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) obj;
                map.entrySet().forEach(SafeConsumer.safeConsumer(entry -> {
                    Object instance = entry.getKey();
                    if(instance instanceof String) {
                        Object value = entry.getValue();
                        CollectorSummary collectorSummary;
                        if(value instanceof CollectorSummary) {
                            collectorSummary = (CollectorSummary) value;
                            collectors.put((String) instance, new CollectorSummary(collectorSummary));
                        } else {
                            collectorSummary = LiveJson.fromJson(LiveJson.toJsonTree(value), CollectorSummary.class);
                            collectors.put((String) instance, new CollectorSummary(collectorSummary));
                        }
                    }
                }));
            }
        }
        return collectors;
    }

    /**
     * Detaches an asset from every collector listed in its collector_summary: each instance is
     * removed from the asset's own summary, and the asset is removed from that collector's state.
     * The loop runs over the map read once here, while each removeCollectorOfAssetState call
     * rereads the stored state, so instances are dropped one at a time until the asset's summary
     * is empty.
     */
    public static synchronized void removeAllCollectorsOfAssetStateAndRemoveAssetOfCollectorState(
            @NotNull AssetKey assetKey,
            @NotNull AssetTypeService assetTypeService,
            @NotNull AssetTypeService collectorTypeService,
            @NotNull CollectorPartService collectorPartService
    ) {
        StateEntry oldEntry = AssetStateService.Helper.getState(
                assetTypeService, assetKey.getAssetId(), "collector_summary", StateEntry.Level.AUTO
        );

        Map<String, CollectorSummary> collectors = getCollectorMapFromAssetState(oldEntry);

        collectors.forEach((instance, collectorSummary) -> {
            removeCollectorOfAssetState(instance, assetKey.getAssetId(), assetTypeService);
            removeAssetOfCollectorState(instance, assetKey, collectorTypeService, collectorPartService);
        });
    }

    /**
     * The update function always returns a map, even when the instance was not present or there
     * was no entry at all. In those cases a write still happens, for example an empty
     * collector_summary for an asset that had none, unless the rebuilt entry equals the stored
     * one.
     */
    static synchronized void removeCollectorOfAssetState(
            @NotNull String instance,
            @NotNull String id,
            @NotNull AssetTypeService assetTypeService
    ) {
        Function<StateEntry, Object> getUpdatedValue = oldEntry -> {
            Map<String, CollectorSummary> collectors = getCollectorMapFromAssetState(oldEntry);

            collectors.remove(instance);
            return collectors;
        };

        setAssetCollectorState(id, getUpdatedValue, assetTypeService);
    }

    /**
     * A null instance targets every collector the service lists; otherwise instances are matched
     * case-insensitively. For each collector, the "assets" entry and then the "collector_summary"
     * entry are each updated through their own read-modify-write. Each update function returns
     * null when the asset is not present, and that null makes setCollectorState skip the write.
     */
    static synchronized void removeAssetOfCollectorState(
            @Nullable String instance,
            @NotNull AssetKey assetKey,
            @NotNull AssetTypeService collectorTypeService,
            @NotNull CollectorPartService collectorPartService
    ) {
        collectorTypeService.list().stream()
                .map(collector -> (Collector) collector)
                .filter(Objects::nonNull)
                .filter(collector -> instance == null || instance.equalsIgnoreCase(collector.getInstance()))
                .forEach(collector -> {

                    // Reads the collector's summary for its own instance; if no source links the
                    // asset, nothing is written. Otherwise the sources are changed in place inside
                    // the map returned by getCollectorMapFromAssetState, and that map becomes the
                    // new value.
                    Function<StateEntry, Object> getUpdatedCollectorsValue = oldEntry -> {
                        if(oldEntry == null) {
                            return null;
                        }

                        Map<String, CollectorSummary> collectors = getCollectorMapFromAssetState(oldEntry);
                        CollectorSummary collectorSummary = collectors.get(collector.getInstance());
                        Set<CollectorSourceSummary> sources = collectorSummary != null ? collectorSummary.getSources() : null;

                        if (sources == null || sources.stream().noneMatch(collectorSourceSummary ->
                                collectorSourceSummary.getAssetsLinkedToSource().contains(assetKey)
                        )) {
                            return null;
                        }

                        // Every source's linked set is rebuilt, including sets without the asset,
                        // where the rebuild only copies them. A new ImmutableSet is assigned
                        // instead of removing from the existing set, because the sets this class
                        // stores are ImmutableSets, as getAssetsLinkedToSource shows.
                        sources.forEach(sourceSummary -> {
                            ImmutableSet.Builder<AssetKey> builder = ImmutableSet.builder();
                            sourceSummary
                                    .getAssetsLinkedToSource().stream()
                                    .filter(assetKeyAssociated -> !assetKey.equals(assetKeyAssociated))
                                    .forEach(builder::add);
                            sourceSummary.setAssetsLinkedToSource(builder.build());
                        });

                        return collectors;
                    };

                    // Example: stored assets [A, B] with assetKey A gives {B}; stored [B] gives
                    // null, so the "assets" entry is left untouched.
                    Function<StateEntry, Object> getUpdatedAssetsValue = oldEntry -> {
                        if(oldEntry == null) {
                            return null;
                        }
                        Set<AssetKey> assetsAssociatedToCollector = getAssetsFromCollectorState(oldEntry);

                        if(assetsAssociatedToCollector.stream().noneMatch(assetKey::equals)) {
                            return null;
                        }

                        ImmutableSet.Builder<AssetKey> builder = ImmutableSet.builder();
                        assetsAssociatedToCollector.stream()
                                .filter(assetKeyAssociated -> !assetKey.equals(assetKeyAssociated))
                                .forEach(builder::add);
                        return builder.build();
                    };

                    setCollectorState(
                            collector.getId(),
                            "assets",
                            getUpdatedAssetsValue,
                            collectorTypeService,
                            collectorPartService
                    );

                    setCollectorState(
                            collector.getId(),
                            "collector_summary",
                            getUpdatedCollectorsValue,
                            collectorTypeService,
                            collectorPartService
                    );
                });
    }

    /**
     * Read-modify-write of an asset's AUTO-level "collector_summary". A null from getUpdatedValue
     * aborts with no write. The new entry always carries source "collectors" with log and extra
     * off, and it is written only when it differs from the old entry as StateEntry.equals defines
     * it. A null old entry is passed to the function unchanged.
     */
    static synchronized void setAssetCollectorState(@NotNull String id,
                                                    @NotNull Function<StateEntry, Object> getUpdatedValue,
                                                    @NotNull AssetTypeService assetTypeService
    ) {
        StateEntry oldEntry = AssetStateService.Helper.getState(
                assetTypeService, id, "collector_summary", StateEntry.Level.AUTO
        );

        Object value = getUpdatedValue.apply(oldEntry);
        if(value == null) {
            return;
        }

        StateEntry entry = new StateEntry();

        entry.setData(value);
        entry.setSource("collectors");
        entry.setLog(false);
        entry.setExtra(false);

        if(!entry.equals(oldEntry)) {
            AssetStateService.Helper.setState(
                    assetTypeService, id, "collector_summary", StateEntry.Level.AUTO, entry
            );
        }
    }

    /**
     * Same protocol as setAssetCollectorState but for any state key of a collector, with the
     * collector's full qualifier as the entry source. removeAssetOfCollectorState uses it for
     * "assets" and "collector_summary".
     */
    static synchronized void setCollectorState(@NotNull String id,
                                               @NotNull String key,
                                               @NotNull Function<StateEntry, Object> getUpdatedValue,
                                               @NotNull AssetTypeService collectorTypeService,
                                               @NotNull CollectorPartService collectorPartService
    ) {
        StateEntry oldEntry = AssetStateService.Helper.getState(collectorTypeService, id, key, StateEntry.Level.AUTO);

        Object value = getUpdatedValue.apply(oldEntry);
        if(value == null) {
            return;
        }

        StateEntry entry = new StateEntry();

        entry.setData(value);
        entry.setSource(collectorTypeService.qualifier(id).fullQualifier());
        entry.setLog(false);
        entry.setExtra(false);

        if(!entry.equals(oldEntry)) {
            AssetStateService.Helper.setState(collectorTypeService, id, key, StateEntry.Level.AUTO, entry);
        }
    }

    /**
     * Clears a MANUAL-level "collector_summary" by setting it to null and logs the removed value.
     * Summaries are otherwise kept at AUTO level here. Unlike the write helpers, this method is
     * not synchronized.
     */
    static void removeManualState(@NotNull String id,
                                  @NotNull AssetTypeService assetTypeService
    ) {
        StateEntry oldValue = AssetStateService.Helper.getState(
                assetTypeService, id, "collector_summary", StateEntry.Level.MANUAL
        );
        if(oldValue != null) {
            LOGGER.info("Will delete manual state saved incorrectly {}", oldValue);
            AssetStateService.Helper.setState(
                    assetTypeService, id, "collector_summary", StateEntry.Level.MANUAL, null
            );
        }
    }

    /**
     * Keeps the config sources that are maps with a non-null name. With no asset, all of them
     * pass. With an asset, a source passes only if the cache maps its (instance, name, rig_name)
     * to a set containing that asset, and with no cache none pass. Example: config {name:s1,
     * rig_name:r, requests:[a]} with running {name:s1, rig_name:r, requests:[a,b]} gives the
     * source plus requestsConfig:[a] and requestsRunningConfig:[a,b].
     */
    @SuppressWarnings("unchecked")
    @NotNull
    private static List<Map<String, Object>> filterSources(
            @NotNull String instance,
            @NotNull Map<String, Object> event,
            @Nullable AssetKey assetKey,
            @Nullable Map<InstanceSource, Set<AssetKey>> cacheCollectorAssetsRelation
    ) {
        final List<?> sourcesConfig = extractSourcesList(event, "config");
        final List<?> sourcesRunningConfig = extractSourcesList(event, "runningConfig");

        return sourcesConfig.stream()
                .filter(source -> source instanceof Map)
                .map(source -> (Map<String, Object>) source)
                .filter(source -> {
                    String sourceName = Type.STRING.cast(source.get("name"));
                    if (sourceName == null) {
                        return false;
                    }
                    if (assetKey == null) {
                        return true;
                    }

                    String rigName = Type.STRING.cast(source.get("rig_name"));
                    InstanceSource instanceSource = new InstanceSource(instance, sourceName, rigName);

                    if (cacheCollectorAssetsRelation != null) {
                        Set<AssetKey> assetKeys = cacheCollectorAssetsRelation.get(instanceSource);
                        return assetKeys != null && assetKeys.contains(assetKey);
                    }

                    return false;
                })
                .map(source -> {

                    // Copies the source into a new HashMap so that adding keys leaves the event
                    // untouched. A three-argument collect is used because Collectors.toMap throws
                    // on null values, while this form keeps them.
                    final Map<String, Object> mapSourceConfig = source.entrySet().stream().collect(
                        HashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()), HashMap::putAll
                    );

                    // Uses the first running-config source that matches on every non-requests key,
                    // or null when none does.
                    final Map<?, ?> mapSourceRunningConfig = (Map<?, ?>) sourcesRunningConfig.stream()
                        .filter(sourceConfig -> sourceConfig instanceof Map)
                        .map(sourceConfig -> (Map<?, ?>) sourceConfig)
                        .filter(sourceConfig -> isRunningConfigForThisSource(source, sourceConfig))
                        .findFirst()
                        .orElse(null);

                    if(mapSourceRunningConfig != null && mapSourceRunningConfig.get(REQUESTS) != null) {
                        mapSourceConfig.put(SOURCE_REQUESTS_RUNNING_CONFIG, mapSourceRunningConfig.get(REQUESTS));
                    }

                    // The source's own requests are copied under requestsConfig; the original
                    // "requests" key stays in the map as well.
                    if(mapSourceConfig.get(REQUESTS) != null) {
                        mapSourceConfig.put(SOURCE_REQUESTS_CONFIG, mapSourceConfig.get(REQUESTS));
                    }

                    return mapSourceConfig;
                })
                .collect(Collectors.toList());
    }

    /**
     * Holds when every key of the config source except "requests" has an equal value in the
     * running source; extra keys in the running source are ignored. So {name:s1, requests:[x]}
     * matches {name:s1, rig_name:r, requests:[y]}.
     */
    private static boolean isRunningConfigForThisSource(Map<?, ?> source, Map<?, ?> sourceConfig) {
        return source.keySet().stream()
                .map(Type.STRING::cast)
                .filter(o -> !REQUESTS.equals(o))
                .allMatch(o -> Objects.equals(source.get(o), sourceConfig.get(o)));
    }

    /**
     * Builds one or more summaries per filtered source. With an asset and a per-asset cache, the
     * lookup is by asset. Otherwise the per-collector search runs across all assets, and the
     * instance-keyed cache, when given, replaces that result. A source with nothing found gets a
     * name-only placeholder. Every summary is then filled from the source map and, with a relation
     * cache, its linked assets. The ImmutableSet collapses equal summaries.
     */
    @NotNull
    static ImmutableSet<CollectorSourceSummary> getCollectorSourceSummaries(
            @NotNull String instance,
            @Nullable AssetKey assetKey,
            @NotNull Map<String, Object> event,
            @NotNull Clock clock,
            @Nullable Map<InstanceSource, Set<AssetKey>> cacheCollectorAssetsRelation,
            @Nullable Map<AssetKey, Map<String, Map<String, CollectorSourceSummary>>> cacheCollectorSourcesTime,
            @Nullable Map<String, Map<String, CollectorSourceSummary>> cacheCollectorSourcesTimeWithoutAsset
    ) {
        ImmutableSet.Builder<CollectorSourceSummary> builder = ImmutableSet.builder();

        final List<Map<String, Object>> sourcesList = filterSources(
                instance, event, assetKey, cacheCollectorAssetsRelation
        );

        final Map<?, ?> metadata = extractMetadataMap(event);
        sourcesList.forEach(sourceMap -> {
            String sourceName = Type.STRING.cast(sourceMap.get("name"));
            String rigName = Type.STRING.cast(sourceMap.get("rig_name"));
            // A source without its own rig_name falls back to the rig_name in the event metadata,
            // which the rig-matching lookups below compare against.
            if (rigName == null) {
                rigName = Type.STRING.cast(metadata != null ? metadata.get("rig_name") : null);
            }

            if (sourceName != null) {
                Set<CollectorSourceSummary> collectorSourceSummaryList = new HashSet<>();
                if(assetKey != null && cacheCollectorSourcesTime != null) {
                    collectorSourceSummaryList = getSourceSummaryByAsset(
                            instance, assetKey, sourceName, cacheCollectorSourcesTime, clock
                    );
                } else {
                    if(cacheCollectorSourcesTime != null) {
                        collectorSourceSummaryList = getSourceSummaryByCollector(
                                instance, sourceName, rigName, cacheCollectorSourcesTime, clock
                        );
                    }
                    // When both caches are given, this later assignment wins, even if it yields an
                    // empty set.
                    if(cacheCollectorSourcesTimeWithoutAsset != null) {
                        collectorSourceSummaryList = getSourceSummaryByCollectorWithoutAsset(
                                instance, sourceName, rigName, cacheCollectorSourcesTimeWithoutAsset, clock
                        );
                    }
                }

                if(collectorSourceSummaryList.isEmpty()) {
                    collectorSourceSummaryList = createEmptySourceSummaryWhenRawNotReceived(sourceName);
                }

                // These objects are the ones built with new CollectorSourceSummary(...) in the
                // lookup helpers, not the cached instances, so filling them here does not touch
                // the caches.
                collectorSourceSummaryList.forEach(sourceSummary -> {
                    if(sourceSummary != null) {
                        sourceSummary.fillSourceWithInternalEvent(sourceMap);
                        if(cacheCollectorAssetsRelation != null) {
                            sourceSummary.setAssetsLinkedToSource(getAssetsLinkedToSource(
                                    instance, sourceMap, cacheCollectorAssetsRelation
                            ));
                        }

                        builder.add(sourceSummary);
                    }
                });
            }
        });
        return builder.build();
    }

    /**
     * Gives a summary holding only the source name, so a configured source still appears before
     * any data has been received for it.
     */
    @NotNull
    private static Set<CollectorSourceSummary> createEmptySourceSummaryWhenRawNotReceived(
            @NotNull String sourceName
    ) {
        Set<CollectorSourceSummary> collectorSourceSummaryList = new HashSet<>();
        collectorSourceSummaryList.add(new CollectorSourceSummary(sourceName));
        return collectorSourceSummaryList;
    }

    /**
     * Scans every asset's entry for this instance and source whose rig name equals the given one,
     * with two nulls counting as equal. The status is set on the cached object itself and cleared
     * when OFFLINE, so the cache is updated too; a new object is added to the result. Several
     * assets can contribute, so the set may hold more than one summary.
     */
    @NotNull
    private static Set<CollectorSourceSummary> getSourceSummaryByCollector(
            @NotNull String instance,
            @NotNull String sourceName,
            @Nullable String rigName,
            @NotNull Map<AssetKey,
            Map<String, Map<String, CollectorSourceSummary>>> cacheCollectorSourcesTime,
            @NotNull Clock clock
    ) {
        Set<CollectorSourceSummary> collectorSourceSummaryList = new HashSet<>();
        cacheCollectorSourcesTime.values().forEach(mapSource -> {
            Map<String, CollectorSourceSummary> collectorSourceSummaries = mapSource.get(instance);

            if (collectorSourceSummaries != null){
                CollectorSourceSummary collectorSourceSummary = collectorSourceSummaries.get(sourceName);

                if (collectorSourceSummary != null && ObjectUtils.equals(collectorSourceSummary.getRigName(), rigName)) {
                    String sourceStatus = getSourceStatus(clock, collectorSourceSummary);

                    collectorSourceSummary.setStatus(sourceStatus);

                    if(sourceStatus.equals("OFFLINE")) {
                        collectorSourceSummary.cleanCollectorSourceSummary();
                    }

                    collectorSourceSummaryList.add(new CollectorSourceSummary(collectorSourceSummary));
                }
            }
        });
        return collectorSourceSummaryList;
    }

    /**
     * Same as getSourceSummaryByCollector, but the cache is keyed by instance directly, so at most
     * one summary is found.
     */
    @NotNull
    private static Set<CollectorSourceSummary> getSourceSummaryByCollectorWithoutAsset(
            @NotNull String instance,
            @NotNull String sourceName,
            @Nullable String rigName,
            @NotNull Map<String, Map<String, CollectorSourceSummary>> cacheCollectorSourcesTime,
            @NotNull Clock clock
    ) {
        Set<CollectorSourceSummary> collectorSourceSummaryList = new HashSet<>();

        CollectorSourceSummary collectorSourceSummary = cacheCollectorSourcesTime
                .getOrDefault(instance, Collections.emptyMap())
                .get(sourceName);

        if (collectorSourceSummary != null && ObjectUtils.equals(collectorSourceSummary.getRigName(), rigName)) {
            String sourceStatus = getSourceStatus(clock, collectorSourceSummary);

            collectorSourceSummary.setStatus(sourceStatus);

            if(sourceStatus.equals("OFFLINE")) {
                collectorSourceSummary.cleanCollectorSourceSummary();
            }

            collectorSourceSummaryList.add(new CollectorSourceSummary(collectorSourceSummary));
        }

        return collectorSourceSummaryList;
    }

    /**
     * Direct asset → instance → source lookup with no rig-name check, giving at most one summary;
     * the cached object's status is updated in place as in the other lookups.
     */
    @NotNull
    private static Set<CollectorSourceSummary> getSourceSummaryByAsset(
            @NotNull String instance,
            @NotNull AssetKey assetKey,
            @NotNull String sourceName,
            @NotNull Map<AssetKey, Map<String, Map<String, CollectorSourceSummary>>> cacheCollectorSourcesTime,
            @NotNull Clock clock
    ) {
        Set<CollectorSourceSummary> collectorSourceSummaryList = new HashSet<>();
        CollectorSourceSummary collectorSourceSummary = cacheCollectorSourcesTime
                .getOrDefault(assetKey, Collections.emptyMap())
                .getOrDefault(instance, Collections.emptyMap())
                .get(sourceName);

        if (collectorSourceSummary != null) {
            String sourceStatus = getSourceStatus(clock, collectorSourceSummary);
            collectorSourceSummary.setStatus(sourceStatus);

            if(sourceStatus.equals("OFFLINE")) {
                collectorSourceSummary.cleanCollectorSourceSummary();
            }
            collectorSourceSummaryList.add(new CollectorSourceSummary(collectorSourceSummary));
        }

        return collectorSourceSummaryList;
    }

    /**
     * ONLINE when the last realtime timestamp is under two minutes old, else BACKLOG when the
     * general timestamp is, else OFFLINE, which includes both being null. Example: now=1,000,000
     * ms, realtime=850,000 (150 s old), timestamp=950,000 (50 s old) gives BACKLOG.
     */
    @NotNull
    private static String getSourceStatus(@NotNull Clock clock, @NotNull CollectorSourceSummary collectorSourceSummary) {
        return heartBeatWithinTwoMinutes(collectorSourceSummary.getLastRealtimeTimestamp(), clock) ?
                "ONLINE" : heartBeatWithinTwoMinutes(collectorSourceSummary.getTimestamp(), clock) ?
                "BACKLOG" : "OFFLINE";
    }

    /**
     * Returns an ImmutableSet copy of the relation cache's set for this (instance, name,
     * rig_name), or an empty set when there is no entry.
     */
    @NotNull
    private static ImmutableSet<AssetKey> getAssetsLinkedToSource(
            @NotNull String instance,
            @NotNull Map<String, Object> sourceMap,
            @NotNull Map<InstanceSource, Set<AssetKey>> cacheCollectorAssetsRelation
    ) {
        String rigName = Type.STRING.cast(sourceMap.get("rig_name"));
        String sourceName = Type.STRING.cast(sourceMap.get("name"));
        Set<AssetKey> assetKeys = cacheCollectorAssetsRelation.get(new InstanceSource(instance, sourceName, rigName));

        if(assetKeys != null) {
            return ImmutableSet.copyOf(assetKeys);
        }

        return ImmutableSet.of();
    }

    /**
     * The bound is strict: exactly 120,000 ms old counts as outside. A timestamp ahead of the
     * clock gives a negative difference and so counts as within.
     */
    private static boolean heartBeatWithinTwoMinutes(@Nullable Long timestamp, @NotNull Clock clock) {
        return timestamp != null && clock.now() - timestamp < TimeUnit.MINUTES.toMillis(2);
    }

    /**
     * Collects the assets of every cached InstanceSource whose instance matches case-insensitively
     * into a new concurrent set, so that collector's assets from all its sources and rigs are
     * merged.
     */
    @NotNull
    static Set<AssetKey> getAssetsOfCacheByCollector(
        @NotNull String instance,
        @NotNull ConcurrentHashMap<InstanceSource, Set<AssetKey>> cacheCollectorAssetsRelation
    ) {
        Set<AssetKey> assetsByCollectorInstance = ConcurrentHashMap.newKeySet();
        cacheCollectorAssetsRelation.keySet().stream()
            .filter(instanceSource -> instanceSource != null && instance.equalsIgnoreCase(instanceSource.getInstance()))
            .forEach(instanceSource -> assetsByCollectorInstance.addAll(
                cacheCollectorAssetsRelation.get(instanceSource))
            );

        return assetsByCollectorInstance;
    }

    /**
     * First deletes any MANUAL-level summary, then marks the chosen summaries OFFLINE: all of them
     * when instance is null, otherwise only that one. A missing instance yields a null element
     * that is skipped, leaving the map unchanged. Each source is set OFFLINE and rebuilt into an
     * ImmutableSet, live figures are cleared, and the summary is stored under getName(). The
     * returned map is not written here.
     */
    @NotNull
    static Map<?, ?> getCollectorSummaryUpdatedToOffline(
            @NotNull String id,
            @Nullable String instance,
            @NotNull AssetTypeService assetTypeService,
            @Nullable StateEntry oldEntry) {

        removeManualState(id, assetTypeService);
        Map<String, CollectorSummary> collectors = getCollectorMapFromAssetState(oldEntry);
        List<CollectorSummary> collectorSummaries = instance == null ?
                new ArrayList<>(collectors.values()) :
                Collections.singletonList(collectors.get(instance));

        collectorSummaries.forEach(collectorSummary -> {
            if (collectorSummary != null) {
                collectorSummary.setStatus("OFFLINE");
                Set<CollectorSourceSummary> collectorSources = collectorSummary.getSources();
                if (collectorSources != null) {
                    ImmutableSet.Builder<CollectorSourceSummary> builder = ImmutableSet.builder();
                    collectorSources.forEach(
                        source -> {
                            if (source != null) {
                                source.setStatus("OFFLINE");
                                builder.add(new CollectorSourceSummary(source));
                            }
                        }
                    );
                    collectorSummary.setSources(builder.build());
                }

                collectors.put(collectorSummary.getName(), cleanCollectorSummaryWhenOffline(collectorSummary));
            }
        });

        return collectors;
    }

    /**
     * Nulls the throughput, latency and NTP fields, which are meaningless for an offline
     * collector, and returns the same object for chaining.
     */
    @NotNull
    private static CollectorSummary cleanCollectorSummaryWhenOffline(@NotNull CollectorSummary collectorData) {
        collectorData.setSentBytesControlBySecond(null);
        collectorData.setRealTimeUploadBySecond(null);
        collectorData.setBacklogUploadBySecond(null);
        collectorData.setLatency(null);
        collectorData.setNtpState(null);
        return collectorData;
    }

    /**
     * Reads the value as a number and truncates it toward zero: 3.9 gives 3 and -3.9 gives -3.
     * Null and NaN give null, and positive infinity becomes Long.MAX_VALUE through
     * Double.longValue.
     */
    @Nullable
    static Long getValueAsLong(@Nullable Object value) {
        Double doubleValue = Type.NUMBER.cast(value);
        return doubleValue != null && !doubleValue.isNaN() ? doubleValue.longValue() : null;
    }

}
