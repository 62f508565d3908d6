/*
 * Picks which standard curves a log exposes. getCurves(Log) takes one of two routes. A log with an
 * object config keeps the curves named in that config's curve map. A log without one is filtered
 * by a whitelist chosen by its well's event type, falling back to the global whitelist. The
 * per-event-type whitelists are built once in the constructor by mergeWhitelists and are not
 * changed afterwards.
 */
package net.elsaza.liverig.plugin.talvitro;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.elsaza.liverig.plugin.curves.Curve;
import net.elsaza.liverig.plugin.curves.StandardCurves;
import net.elsaza.liverig.plugin.guava.annotations.VisibleForTesting;
import net.elsaza.liverig.plugin.guava.collect.ImmutableMap;
import net.elsaza.liverig.plugin.guava.collect.ImmutableSet;
import net.elsaza.liverig.plugin.talvitro.queryable.Log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilteredCurves {

    private final StandardCurves curves;
    /**
     * Global whitelist; null means no filtering for logs that have no object config.
     */
    private final ImmutableSet<String> whitelist;
    /**
     * Maps an event type to its whitelist; each entry is derived from the global whitelist by
     * mergeWhitelists.
     */
    private final ImmutableMap<String, ImmutableSet<String>> logWhitelist;

    public FilteredCurves(StandardCurves curves) {
        this(curves, null);
    }

    public FilteredCurves(@NotNull StandardCurves curves, @Nullable ImmutableSet<String> whitelist) {
        this(curves, whitelist, Collections.emptyMap());
    }

    public FilteredCurves(@NotNull StandardCurves curves,
                          @Nullable ImmutableSet<String> whitelist,
                          @NotNull Map<String, Map<String,String>> logWhitelistMap) {
        this.curves = curves;
        this.whitelist = whitelist;
        this.logWhitelist = mergeWhitelists(whitelist, logWhitelistMap);
    }


    /**
     * Each inner map goes from a curve name to add to the name it replaces. Example: global {A, B}
     * with {"evt": {"C": "B"}} gives evt -> {A, C}. B is removed before C is added, so an entry
     * whose key equals its value leaves that name in place.
     */
    private static ImmutableMap<String, ImmutableSet<String>> mergeWhitelists(@Nullable ImmutableSet<String> whitelist,
                                                                       Map<String, Map<String, String>> logWhitelistMap) {
        Map<String, ImmutableSet<String>> logWhitelist = new HashMap<>(logWhitelistMap.size());
        for (Map.Entry<String, Map<String, String>> entry : logWhitelistMap.entrySet()) {
            // Each event type starts from its own copy of the global set, so edits for one event
            // type do not reach another.
            Set<String> merged = new HashSet<>(whitelist);
            for (Map.Entry<String, String> curve_map_entry : entry.getValue().entrySet()) {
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
    public Map<String, Curve> getCurves(@NotNull Log log) {
        if (log.objectConfig() == null) {
            Map<String, Curve> allCurves = getAllCurves();
            // Without a global whitelist no event-type lookup happens, and the unfiltered map from
            // StandardCurves is returned as is.
            if (whitelist == null)
                return allCurves;
            Set<String> logEventTypeWhiteList = getWhitelistByLogEventType(log);
            return allCurves.entrySet().stream()
                    .filter(e -> logEventTypeWhiteList.contains(e.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
        return getCurves(log.objectConfig());
    }

    @NotNull
    private Map<String, Curve> getCurves(ObjectConfig objectConfig) {
        Map<String, Curve> allCurves = getAllCurves();
        // An empty curve map or a set allChannels flag both mean every curve is kept.
        if (objectConfig.curveMap().isEmpty() || objectConfig.allChannels())
            return allCurves;
        // Only the curve map's keys are matched against curve names; its values play no part here.
        return allCurves.entrySet()
                .stream()
                .filter(e -> objectConfig.curveMap().containsKey(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Returns the global whitelist when the event type has no entry, so the result can be null.
     */
    public Set<String> getWhitelistByLogEventType(Log log) {
        Set<String> whitelistByLogEventType = logWhitelist.get(log.wellbore().well().event_type());
        return whitelistByLogEventType == null ? whitelist : whitelistByLogEventType;
    }
}
