/*
 * Selects which standard curves to import for a log. When the log has an object config, its curve
 * map decides. Otherwise a global whitelist applies, and an event type that has its own merged
 * whitelist uses that set instead; these sets are built once in the constructor. A null global
 * whitelist lets every curve through. Results are either the full map from StandardCurves or a new
 * filtered copy of it.
 */
package net.elsaza.liverig.plugin.talvitro;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.elsaza.liverig.plugin.curves.Curve;
import net.elsaza.liverig.plugin.curves.StandardCurves;
import net.elsaza.liverig.plugin.talvitro.queryable.Log;

import org.jetbrains.annotations.NotNull;

public class FilteredCurves {
    private final StandardCurves curves;
    private final ImmutableSet<String> whitelist;
    private final ImmutableMap<String, ImmutableSet<String>> logWhitelist;

    public FilteredCurves(StandardCurves curves) {
        this(curves, null);
    }

    public FilteredCurves(StandardCurves curves, ImmutableSet<String> whitelist) {
        this(curves, whitelist, Collections.emptyMap());
    }

    public FilteredCurves(StandardCurves curves, ImmutableSet<String> whitelist, Map<String, Map<String, String>> logWhitelistMap) {
        this.curves = curves;

        this.whitelist = whitelist;
        this.logWhitelist = mergeWhitelists(whitelist, logWhitelistMap);
    }

    /**
     * Builds one set per event type, starting from the global whitelist and then, for each
     * curve-map entry, dropping the value name and adding the key name; e.g. whitelist {GR, ROP}
     * with map {GAMMA→GR} gives {ROP, GAMMA}.
     */
    private static ImmutableMap<String, ImmutableSet<String>> mergeWhitelists(ImmutableSet<String> whitelist, Map<String, Map<String, String>> logWhitelistMap) {
        Map<String, ImmutableSet<String>> logWhitelist = new HashMap<>(logWhitelistMap.size());
        for (Map.Entry<String, Map<String, String>> entry : logWhitelistMap.entrySet()) {
            Set<String> merged = new HashSet<>(whitelist);
            for (Map.Entry<String, String> curve_map_entry : entry.getValue().entrySet()) {
                // Removing before adding keeps a name present when key and value are equal; the
                // reverse order would drop it.
                merged.remove(curve_map_entry.getValue());
                merged.add(curve_map_entry.getKey());
            }
            logWhitelist.put(entry.getKey(), ImmutableSet.copyOf(merged));
        }
        return ImmutableMap.copyOf(logWhitelist);
    }

    @VisibleForTesting
    Map<String, Curve> getAllCurves() {
        return curves.getCurves();
    }

    @NotNull
    public Map<String, Curve> getCurves(Log log) {
        if (log.objectConfig() == null) {
            // Check which curves to import with logs:
            Map<String, Curve> allCurves = getAllCurves();
            // No whitelist means no filtering, so the full map is returned unchanged.
            if (whitelist == null) {
                return allCurves;
            } else {
                // Keeps only curves whose names are in the event-type set, which falls back to the
                // global whitelist.
                Set<String> logEventTypeWhiteList = getWhitelistByLogEventType(log);
                return allCurves.entrySet().stream()
                        .filter(e -> logEventTypeWhiteList.contains(e.getKey()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            }
        }
        return getCurves(log.objectConfig());
    }

    @NotNull
    private Map<String, Curve> getCurves(ObjectConfig objectConfig) {
        // Check which curves to import with object config:
        Map<String, Curve> allCurves = getAllCurves();
        // An empty curve map or allChannels set imports all curves; otherwise only curves keyed in
        // the curve map are kept.
        if (!objectConfig.curveMap().isEmpty() && !objectConfig.allChannels()) {
            return allCurves.entrySet().stream()
                    .filter(e -> objectConfig.curveMap().containsKey(e.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } else {
            return allCurves;
        }
    }

    public Set<String> getWhitelistByLogEventType(Log log) {
        // Event types with no merged set, including every type when the per-log map is empty, fall
        // back to the global whitelist, which may be null.
        Set<String> whitelistByLogEventType = logWhitelist.get(log.wellbore().well().event_type());
        return whitelistByLogEventType == null ? whitelist : whitelistByLogEventType;
    }
}
