/*
 * Searches assets of one type by free-text terms, attribute filters and an active-intervention
 * flag. search lists every asset of the base type and narrows them by flag with filterByFlags.
 * find then applies the filters and terms through filterByTermGroup, which matches lowercase terms
 * as substrings of the asset name, its flattened attribute values and its merged state values.
 * Filter keys under "attributes." are resolved as paths into the attribute JSON by
 * getAttributeFromPath. Every step only adds lazy stream stages, so nothing runs until search
 * collects the result.
 */
package net.elsaza.liverig.plugin.wells.search;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.elsaza.live.LiveJson;
import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetRelation;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetSearchService;
import net.elsaza.liverig.plugin.assets.AssetState;
import net.elsaza.liverig.plugin.assets.AssetStateService;
import net.elsaza.liverig.plugin.assets.AssetTypeBase;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.GenericAssetPart;
import net.elsaza.liverig.plugin.assets.StateEntry;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.wells.well.intervention.WellIntervention;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttributeSearcher implements AssetSearchService {

    @NotNull
    private final AssetTypeBase base;
    private final AssetTypeService interventionAssetTypeService;
    private final AssetRelationService assetRelationService;
    private final AssetStateService stateService;
    private final GenericAssetPart<?> attributesService;
    /**
     * Chooses which end of an intervention's relation names the well: the source id when true, the
     * destination id otherwise.
     */
    private final boolean useSrcId;
    /**
     * Flag value that, when present in the flags list, limits results to wells that have an active
     * intervention.
     */
    public static final String ACTIVE_INTERVENTION = "active_intervention";

    public AttributeSearcher(@NotNull AssetTypeBase base, AssetStateService assetStateService,
            GenericAssetPart<?> assetAttributesService, AssetTypeService interventionAssetTypeService,
            AssetRelationService assetRelationService, boolean useSrcId) {
        this.base = base;
        this.interventionAssetTypeService = interventionAssetTypeService;
        this.assetRelationService = assetRelationService;
        this.stateService = assetStateService;
        this.attributesService = assetAttributesService;
        this.useSrcId = useSrcId;
    }

    @NotNull
    @Override
    public Collection<? extends Asset> search(@Nullable List<List<String>> terms,
                                              @Nullable Map<String, List<String>> filters,
                                              @Nullable List<String> flags) {
        Stream<? extends Asset> assets = filterByFlags(base.list().stream(), flags, interventionAssetTypeService,
                assetRelationService, useSrcId);
        // Collecting into a new list forces the lazy stream, so every per-asset attribute and
        // state lookup runs here.
        return find(assets, filters, stateService, attributesService, terms).collect(Collectors.toList());
    }

    @NotNull
    public static Stream<? extends Asset> find(@NotNull Stream<? extends Asset> assets,
                                               @Nullable Map<String, List<String>> filters,
                                               @NotNull AssetStateService stateService,
                                               @NotNull GenericAssetPart<?> attributesService,
                                               @Nullable List<List<String>> terms) {
        // Filter values are lowercased and stripped of null or empty entries once, before any
        // asset is examined.
        Map<String, List<String>> conditionedFilters = conditionFilters(filters);
        // Each group adds its own filter stage, so an asset must match at least one term of every
        // group. For example, groups [["a","b"],["c"]] keep an asset matching (a or b) and c. The
        // attribute filters are rechecked in every stage.
        if (terms != null && !terms.isEmpty()) {
            for (List<String> termGroup : terms) {
                assets = filterByTermGroup(assets, conditionedFilters, stateService, attributesService, termGroup);
            }
        } else {
            // With no term groups, a single pass still runs so that the attribute filters apply.
            assets = filterByTermGroup(assets, conditionedFilters, stateService, attributesService, null);
        }
        return assets;
    }

    @NotNull
    public static Stream<? extends Asset> filterByFlags(@NotNull Stream<? extends Asset> assets,
                                                        @Nullable List<String> flags,
                                                        @NotNull AssetTypeService interventionAssetTypeService,
                                                        @NotNull AssetRelationService assetRelationService,
                                                        boolean useSrcId) {
        // A flag list without ACTIVE_INTERVENTION leaves the stream untouched, and other flag
        // values are ignored.
        if (flags == null || flags.isEmpty() || !flags.contains(ACTIVE_INTERVENTION)) {
            return assets;
        }
        // This cast is unchecked, so the intervention type service must list WellIntervention
        // instances.
        Collection<WellIntervention> interventions = (Collection<WellIntervention>) interventionAssetTypeService.list();
        Set<String> activeWells = interventions.stream()
                .filter(intervention -> "active".equals(intervention.getStatus()))
                .map(intervention -> {
                    // The relation is looked up by the intervention id parsed as an int, so
                    // intervention ids must be numeric. A missing relation gives null, which the
                    // next filter drops.
                    AssetRelation assetRelation = assetRelationService.get(Integer.parseInt(intervention.getId()));
                    return assetRelation != null ? (useSrcId ? assetRelation.getSrcId() : assetRelation.getDstId()) : null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // If no intervention is active, the set is empty and every asset is removed.
        return assets.filter(asset -> activeWells.contains(asset.getId()));

    }

    @NotNull
    private static Stream<? extends Asset> filterByTermGroup(@NotNull Stream<? extends Asset> assets,
                                                             @NotNull Map<String, List<String>> filters,
                                                             @NotNull AssetStateService stateService,
                                                             @NotNull GenericAssetPart<?> attributesService,
                                                             @Nullable List<String> terms) {
        List<String> lowerCaseTerms = conditionTerms(terms);
        // With no usable terms and no filters there is nothing to check, so the stream passes
        // through unchanged.
        if (lowerCaseTerms.isEmpty() && filters.isEmpty()) {
            return assets;
        }

        return assets
                .filter(Objects::nonNull)

                .filter(asset -> {
                    // A null name counts as empty, so only attribute values or state values can
                    // match such an asset.
                    String lowerCaseAssetName = Strings.nullToEmpty(asset.getName())
                            .toLowerCase(Locale.ROOT);
                    String assetId = asset.getId();
                    JsonElement jsonAttributes = LiveJson.toJsonTree(attributesService.getPart(assetId));

                    // Filters are checked before states are read, so the state service is only
                    // queried for assets that pass them.
                    if (!applyFilters(filters, jsonAttributes)) {
                        return false;
                    }

                    Set<String> states = getStateStrings(assetId, stateService);
                    Set<String> attributes = jsonValues(jsonAttributes);
                    for (String term : lowerCaseTerms) {
                        // This is a substring match. For example, the term "bar" keeps an asset
                        // named "Barrow", because the lowercased name "barrow" contains it.
                        if (lowerCaseAssetName.contains(term) || findInSet(term, attributes) || findInSet(term, states)) {
                            return true;
                        }
                    }
                    // Reached when no term matched. If the group had no terms, passing the filters
                    // is enough to keep the asset.
                    return lowerCaseTerms.isEmpty();
                });
    }

    @NotNull
    private static List<String> conditionTerms(@Nullable List<String> terms) {
        // Null or empty input gives an empty list, and null or empty terms are dropped.
        // Locale.ROOT keeps lowercasing independent of the default locale.
        return terms != null && !terms.isEmpty() ?
                terms.stream().filter(term -> !Strings.isNullOrEmpty(term))
                        .map(s -> s.toLowerCase(Locale.ROOT))
                        .collect(Collectors.toList()) :
                Collections.emptyList();
    }

    @NotNull
    private static Map<String, List<String>> conditionFilters(@Nullable Map<String, List<String>> filters) {
        // Keys keep their case. Each value list goes through conditionTerms, so a null list
        // becomes empty and never reaches Collectors.toMap as a null value.
        return filters != null && !filters.isEmpty()
                ? filters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, filter -> conditionTerms(filter.getValue())))
                : Collections.emptyMap();
    }

    @NotNull
    private static Set<String> getStateStrings(@NotNull String assetId, @NotNull AssetStateService stateService) {
        // For each state name, the per-level entries are merged with AssetState.merge and the
        // merged data is flattened into lowercase strings. All state names pool into one set.
        Map<String, EnumMap<StateEntry.Level, StateEntry>> state = stateService.listState(assetId);
        Set<String> values = new HashSet<>();
        state.values().forEach(entry -> {
            Object data = AssetState.merge(entry).getData();
            values.addAll(jsonValues(LiveJson.toJsonTree(data)));
        });
        return values;
    }

    private static boolean applyFilters(@NotNull Map<String, List<String>> filters, @NotNull JsonElement attributes) {
        if (filters.isEmpty()) {
            return true;
        } else if (attributes.isJsonNull()) {
            return false;
        }
        for (Map.Entry<String, List<String>> filter : filters.entrySet()) {
            // A filter whose values were all dropped while conditioning imposes no constraint.
            if (filter.getValue().isEmpty()) {
                continue;
            }
            final String key = filter.getKey();
            // Only keys prefixed "attributes." are checked, and other keys are ignored. Every
            // checked filter must pass.
            if (key.startsWith("attributes.")) {
                if (!applyFilter(key, filter.getValue(), attributes)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean applyFilter(@NotNull String path, List<String> filter, @NotNull JsonElement attributes) {
        // For example, the key "attributes.location.country" with values ["nor"] looks up
        // "location.country". A value "Norway" lowers to "norway", which contains "nor", so the
        // filter passes. A missing or empty value fails.
        String pathValue = getAttributeFromPath(path.substring("attributes.".length()), attributes);
        return !Strings.isNullOrEmpty(pathValue) && filter.stream().anyMatch(pathValue::contains);
    }

    private static boolean findInSet(@NotNull String term, @NotNull Set<String> values) {
        return values.stream().anyMatch(value -> value.contains(term));
    }

    @NotNull
    private static Set<String> jsonValues(@NotNull JsonElement jsonElement) {
        Set<String> values = new HashSet<>();
        if (jsonElement.isJsonNull()) {
            return values;
        } else if (jsonElement.isJsonPrimitive()) {
            values.add(jsonElement.getAsString().toLowerCase(Locale.ROOT));
            return values;
        } else if (jsonElement.isJsonArray()) {
            jsonElement.getAsJsonArray().forEach(element -> values.addAll(jsonValues(element)));
            return values;
        } else if (jsonElement.isJsonObject()) {
            jsonElement.getAsJsonObject().entrySet().forEach(entry ->
                    values.addAll(jsonValues(entry.getValue())));
        }
        return values;
    }

    @Nullable
    private static String getAttributeFromPath(@NotNull String path, @NotNull JsonElement json) {
        // Splitting on '.', '[' and ']' turns "wells[2].name" into "wells", "2", "", "name". Empty
        // parts are skipped below, and the remaining keys are trimmed and stay case-sensitive.
        String[] parts = path.split("[.\\[\\]]");
        JsonElement result = json;
        for (String key : parts) {
            key = key.trim();
            if (!key.isEmpty()) {
                if (result == null || result.isJsonNull()) {
                    result = JsonNull.INSTANCE;
                    break;
                } else if (result.isJsonObject()) {
                    // A missing key yields Java null, which the next non-empty key turns into
                    // JsonNull.
                    result = result.getAsJsonObject().get(key);
                } else if (result.isJsonArray()) {
                    // A non-numeric key or an out-of-range index on an array yields no value.
                    int index;
                    try {
                        index = Integer.parseInt(key);
                    } catch (NumberFormatException e) {
                        result = JsonNull.INSTANCE;
                        break;
                    }
                    result = index >= 0 && index < result.getAsJsonArray().size()
                            ? result.getAsJsonArray().get(index) : JsonNull.INSTANCE;
                } else {
                    // A primitive reached before the path ends stops the walk and no value is
                    // returned.
                    result = JsonNull.INSTANCE;
                    break;
                }
            }
        }
        // A primitive returns its lowercase text. An object or array returns its lowercased JSON
        // text, so a filter can substring-match inside it.
        return result == null || result.isJsonNull() ? null :
                (result.isJsonPrimitive() ? result.getAsString().toLowerCase(Locale.ROOT) : result.toString().toLowerCase(Locale.ROOT));
    }

}
