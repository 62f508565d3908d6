/*
 * Extends the extension config with a global curve list and named curve sets that wells pick by
 * name. filterCurves turns these into a FilteredCurves with one whitelist per well event type, and
 * mnemonicRenamer maps a log's mnemonics through the curve set of its well.
 */
package net.elsaza.liverig.plugin.talvitro;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.elsaza.liverig.plugin.curves.StandardCurves;
import net.elsaza.liverig.plugin.talvitro.queryable.Log;

import org.jetbrains.annotations.NotNull;

public class FilteredTALVITROExtensionConfig extends TALVITROExtensionConfig {
    private List<String> curves;
    private Map<String, CurveSet> curve_sets;

    private List<String> curves() {
        return curves == null ? Collections.emptyList() : curves;
    }

    protected Map<String, CurveSet> curve_sets() {
        return curve_sets == null ? Collections.emptyMap() : curve_sets;
    }

    @Override
    @NotNull
    public FilteredCurves filterCurves(StandardCurves standardCurves) {
        Map<String, Map<String, String>> log_whitelist_map = new HashMap<>();
        // When two wells share an event type, the later well's curve map replaces the earlier one.
        for (WellConfig well : wells()) {
            CurveSet curve_set = curve_sets().get(well.curve_set());
            if (curve_set != null) {
                log_whitelist_map.put(well.event_type(), curve_set.curve_map());
            }
        }

        return new FilteredCurves(standardCurves, ImmutableSet.copyOf(curves()), log_whitelist_map);
    }

    @NotNull
    @Override
    public Function<String, String> mnemonicRenamer(Log log) {
        CurveSet curve_set = curve_sets().get(log.wellbore().well().curve_set());
        // Names missing from the curve map pass through unchanged.
        return curve_set == null ? Function.identity() : (t) -> curve_set.curve_map().getOrDefault(t, t);
    }

    public static class CurveSet {
        private String name;
        private Map<String, String> curve_map;

        public Map<String, String> curve_map() {
            // Null or empty targets map to their own key, so GR→"" reads as GR→GR.
            return curve_map == null ? Collections.emptyMap() : Maps.transformEntries(curve_map, (k, v) -> Strings.isNullOrEmpty(v) ? k : v);
        }
    }
}
