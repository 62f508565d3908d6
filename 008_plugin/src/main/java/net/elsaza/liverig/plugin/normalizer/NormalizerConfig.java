/*
 * Holds one normalizer's settings and turns them into the arguments for a DataNormalizationService
 * run or into a flat map of fields. Optional flags are stored as Boolean wrappers so a value can
 * be absent. The boolean accessors turn an absent value into false, except enabled(), which turns
 * it into true. Curves are read through curves(StandardCurves). When merging is switched on and
 * standard curves are given, that method fills in every standard mnemonic the configured curves
 * lack. start and reprocess both use that merged view, so both see the same curve set.
 */
package net.elsaza.liverig.plugin.normalizer;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.liverig.plugin.curves.CurveSource;
import net.elsaza.liverig.plugin.curves.StandardCurves;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NormalizerConfig {

    private String name;
    private String filter;
    private String event_type;
    private String targetMessageMnemonic;
    private String well_name;
    private String wellbore_name;
    private Boolean ignore_unit_errors;
    private Boolean ignore_missing_units;
    /**
     * Starts empty rather than null so that extraFields() can loop over it when no extra fields
     * were configured.
     */
    private Map<String, ExtraField> extra_fields = Collections.emptyMap();
    private Boolean include_extra_fields;
    private Boolean include_raw_fields;
    private Boolean merge_standard_curves_with_normalization_curves;
    private Boolean has_default_depth_mnemonic;
    private String default_depth_mnemonic;
    private Boolean enabled;
    private Boolean enableAutoSwitch;
    /**
     * These are the configured curves only; callers that need the standard curves added must use
     * curves(StandardCurves).
     */
    private Map<String, CurveSource> curves = Collections.emptyMap();

    public NormalizerConfig() {
    }

    /**
     * Copies every setting from the given config but puts the given curves in place of its curves.
     * The extra_fields map is shared by reference, not copied.
     */
    public NormalizerConfig(NormalizerConfig normalizer, Map<String, CurveSource> curves) {
        this.name = normalizer.name;
        this.filter = normalizer.filter;
        this.event_type = normalizer.event_type;
        this.targetMessageMnemonic = normalizer.targetMessageMnemonic;
        this.well_name = normalizer.well_name;
        this.wellbore_name = normalizer.wellbore_name;
        this.ignore_unit_errors = normalizer.ignore_unit_errors;
        this.ignore_missing_units = normalizer.ignore_missing_units;
        this.extra_fields = normalizer.extra_fields;
        this.include_extra_fields = normalizer.include_extra_fields;
        this.include_raw_fields = normalizer.include_raw_fields;
        this.merge_standard_curves_with_normalization_curves = normalizer.merge_standard_curves_with_normalization_curves;
        this.has_default_depth_mnemonic = normalizer.has_default_depth_mnemonic;
        this.default_depth_mnemonic = normalizer.default_depth_mnemonic;
        this.enabled = normalizer.enabled;
        this.enableAutoSwitch = normalizer.enableAutoSwitch;
        this.curves = curves;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String filter() {
        return filter;
    }

    public String event_type() {
        return event_type;
    }

    @Nullable
    public String targetMessageMnemonic() {
        return targetMessageMnemonic;
    }

    public String well_name() {
        return well_name;
    }

    public String wellbore_name() {
        return wellbore_name;
    }

    /**
     * Never merges the standard curves, because it passes null, so it always returns a read-only
     * view of the configured curves.
     */
    @NotNull
    public Map<String, CurveSource> curves() {
        return curves(null);
    }

    @NotNull
    public Map<String, CurveSource> curves(StandardCurves standardCurves) {
        // Merging needs both a StandardCurves instance and the merge flag set to true. If either
        // is missing, only the configured curves are returned.
        if (standardCurves != null && mergeStandardCurvesWithNormalizationCurves()) {
            return mergeCurves(curves, standardCurves);
        }
        return Collections.unmodifiableMap(curves);
    }

    public boolean mergeStandardCurvesWithNormalizationCurves() {
        return Boolean.TRUE.equals(merge_standard_curves_with_normalization_curves);
    }

    private boolean hasDefaultDepthMnemonic() {
        return Boolean.TRUE.equals(has_default_depth_mnemonic);
    }

    @Nullable
    private String getDefaultDepthMnemonic() {
        // The mnemonic is reported only while the flag is true. For example, if
        // has_default_depth_mnemonic is false or absent and default_depth_mnemonic is "DEPT", this
        // returns null.
        return hasDefaultDepthMnemonic() ? default_depth_mnemonic : null;
    }

    @NotNull
    private Map<String, CurveSource> mergeCurves(@Nullable Map<String, CurveSource> curves, @NotNull StandardCurves standardCurves) {
        // Works on a fresh copy, so neither the config's map nor the standard curves are changed.
        // A null input gives an empty start.
        HashMap<String, CurveSource> r = (curves != null ? new HashMap<>(curves) : new HashMap<>());
        standardCurves.getCurves().forEach((m, c) -> {
            CurveSource curveSource = r.get(m);
            // A configured entry wins only if it has a non-empty mnemonic. For example, with
            // curves {ROP: source with mnemonic "ROPA"} and standard curves ROP and HKLD, ROP is
            // kept and HKLD is added. An entry for ROP with an empty mnemonic would be replaced.
            if (curveSource == null || Strings.isNullOrEmpty(curveSource.mnemonic())) {
                // Builds the filler source from the standard mnemonic m and the default depth
                // mnemonic, and gives it a single option built from the same values.
                r.put(m, new CurveSource(null, null, m, getDefaultDepthMnemonic(), null,
                        ImmutableList.of(new CurveSource.CurveSourceOption(null, null, m, getDefaultDepthMnemonic(), null))));
            }
        });
        return r;
    }

    /**
     * Turns each ExtraField into a read-only map with the keys value, uom and description. A null
     * member is stored as a null entry.
     */
    public Map<String, Map<String, Object>> extraFields() {
        Map<String, Map<String, Object>> fields = new HashMap<>(extra_fields.size());
        for (Map.Entry<String, ExtraField> entry : extra_fields.entrySet()) {
            Map<String, Object> field = new HashMap<>();

            field.put("value", entry.getValue().value());
            field.put("uom", entry.getValue().uom());
            field.put("description", entry.getValue().description());
            fields.put(entry.getKey(), Collections.unmodifiableMap(field));
        }
        return Collections.unmodifiableMap(fields);
    }

    /**
     * Gives a read-only snapshot of the settings. Flags are reported through their accessors, so
     * an absent ignore_unit_errors shows as false and an absent enabled shows as true. The curves
     * are serialized to JSON after the merge with standardCurves has been applied.
     */
    public Map<String, Object> normalizationConfigFields(StandardCurves standardCurves) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("name", name());
        fields.put("filter", filter());
        fields.put("event_type,name", event_type());
        fields.put("targetMessageMnemonic,name", targetMessageMnemonic());
        fields.put("well_name", well_name());
        fields.put("wellbore_name", wellbore_name());
        fields.put("ignore_unit_errors", ignore_unit_errors());
        fields.put("ignore_missing_units", ignore_missing_units());
        fields.put("include_extra_fields", include_extra_fields());
        fields.put("include_raw_fields", include_raw_fields());
        fields.put("merge_standard_curves_with_normalization_curves", mergeStandardCurvesWithNormalizationCurves());
        fields.put("has_default_depth_mnemonic", hasDefaultDepthMnemonic());
        fields.put("default_depth_mnemonic", getDefaultDepthMnemonic());
        fields.put("enabled", enabled());
        fields.put("enableAutoSwitch", enableAutoSwitch());
        fields.put("curves", LiveJson.toJson(curves(standardCurves)));
        return Collections.unmodifiableMap(fields);
    }

    public boolean ignore_unit_errors() {
        return Boolean.TRUE.equals(ignore_unit_errors);
    }

    public boolean ignore_missing_units() {
        return Boolean.TRUE.equals(ignore_missing_units);
    }

    public boolean include_extra_fields() {
        return Boolean.TRUE.equals(include_extra_fields);
    }

    public boolean include_raw_fields() {
        return Boolean.TRUE.equals(include_raw_fields);
    }

    public boolean enableAutoSwitch() {
        return Boolean.TRUE.equals(enableAutoSwitch);
    }

    public boolean enabled() {
        // Unlike the other flags, only an explicit false disables the normalizer. Both null and
        // true count as enabled.
        return !Boolean.FALSE.equals(enabled);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Live.Action start(
            Live live,
            ExtensionQualifier qualifier,
            StandardCurves standardCurves,
            DataNormalizationService normalizer,
            ExtraFieldsSource extraFieldsSource,
            String normalizerConfigHash) throws Exception {

        // Passes the merged curves and the resolved flags to the service.
        return normalizer.start(
                live,
                qualifier,
                standardCurves,
                targetMessageMnemonic(),
                filter(),
                event_type(),
                curves(standardCurves),
                ignore_unit_errors(),
                ignore_missing_units(),
                extraFieldsSource,
                include_raw_fields(),
                normalizerConfigHash
        );
    }

    public Live.Action reprocess(
            Live live,
            ExtensionQualifier qualifier,
            StandardCurves standardCurves,
            DataNormalizationService normalizer,
            ExtraFieldsSource extraFieldsSource,
            String span,
            DataNormalizationProgress progress,
            String extraFilter,
            AtomicReference<NormalizationLatch> completeLatch,
            String normalizerConfigHash) throws Exception {

        // Passes the same arguments as start, plus the span, the progress sink, the extra filter,
        // and the latch that the run uses to signal completion.
        return normalizer.reprocess(
                live,
                qualifier,
                standardCurves,
                targetMessageMnemonic(),
                filter(),
                event_type(),
                curves(standardCurves),
                ignore_unit_errors(),
                ignore_missing_units(),
                extraFieldsSource,
                include_raw_fields(),
                span,
                progress,
                extraFilter,
                completeLatch,
                normalizerConfigHash
        );
    }

    static class ExtraField {
        /**
         * Can be any object, such as a number or a string, and is copied as-is into the map built
         * by extraFields().
         */
        private Object value;
        private String uom;
        private String description;

        ExtraField(Object value, String uom, String description) {
            this.value = value;
            this.uom = uom;
            this.description = description;
        }

        public Object value() {
            return value;
        }

        public String uom() {
            return uom;
        }

        public String description() {
            return description;
        }
    }
}
