/*
 * Holds one normalization's settings and hands them to DataNormalizationService when a
 * normalization starts or is reprocessed. The Boolean flags are boxed so they can be unset, and
 * their accessors read null as false, except enabled(), which reads null as true.
 * curves(standardCurves) picks the curve map: if merging is switched on and standard curves are
 * given, each standard mnemonic without a usable configured source gets a default one; otherwise
 * the configured map is returned read-only. normalizationConfigFields flattens the resolved
 * settings into a read-only map, with the curves serialized to JSON.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.liverig.plugin.curves.CurveSource;
import net.elsaza.liverig.plugin.curves.StandardCurves;
import net.elsaza.liverig.plugin.guava.base.Strings;
import net.elsaza.liverig.plugin.guava.collect.ImmutableList;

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
     * Starts as an empty map, so extraFields() can iterate it even when nothing has assigned this
     * field.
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
     * Starts as an empty map for the same reason, so curves() and mergeCurves have a map to read
     * when none was configured.
     */
    private Map<String, CurveSource> curves = Collections.emptyMap();

    public NormalizerConfig() {
    }

    /**
     * Copies every setting by reference, so the copy and the source share the same extra_fields
     * map object; only the curve map is replaced by the argument.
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

    public void setName(String normalizationName) {
        this.name = normalizationName;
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

    @NotNull
    public Map<String, CurveSource> curves() {
        // Passing null skips the merge branch in curves(StandardCurves), so this returns the
        // configured curves read-only, whatever the merge flag says.
        return curves(null);
    }

    @NotNull
    public Map<String, CurveSource> curves(StandardCurves standardCurves) {
        // Both conditions must hold for a merge: a StandardCurves instance and the merge flag set
        // to true. An unset flag counts as false.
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
        // The configured mnemonic is used only while has_default_depth_mnemonic is true; otherwise
        // this returns null even if default_depth_mnemonic has a value.
        return hasDefaultDepthMnemonic() ? default_depth_mnemonic : null;
    }

    @NotNull
    private Map<String, CurveSource> mergeCurves(@Nullable Map<String, CurveSource> curves, @NotNull StandardCurves standardCurves) {
        // Merges into a copy, so the configured curves field is not changed; a null map is treated
        // as empty.
        HashMap<String, CurveSource> result = curves != null ? new HashMap<>(curves) : new HashMap<>();
        standardCurves.getCurves().forEach((mnemonic, curve) -> {
            CurveSource curveSource = result.get(mnemonic);
            // A configured entry is kept only if its mnemonic is non-empty. Example: with standard
            // curves {DEPT, ROP} and a configured ROP whose source mnemonic is "ROPA", ROP stays
            // as configured and DEPT is added. Configured keys that are not standard curves also
            // pass through unchanged.
            if (curveSource == null || Strings.isNullOrEmpty(curveSource.mnemonic())) {
                // The added source reads the standard mnemonic itself, indexed by the default
                // depth mnemonic when one is enabled, and has a single option with the same
                // values.
                result.put(mnemonic,
                    new CurveSource(null, null, mnemonic, getDefaultDepthMnemonic(), null,
                        ImmutableList.of(new CurveSource.CurveSourceOption(
                            null, null, mnemonic, getDefaultDepthMnemonic(), null
                        ))
                    )
                );
            }
        });

        return result;
    }

    public Map<String, Map<String, Object>> extraFields() {
        // Each extra field becomes its own read-only map with the keys value, uom and description,
        // stored under the field's name; the outer map is read-only as well.
        HashMap<String, Map<String, Object>> fields = new HashMap<>(extra_fields.size());
        for (Map.Entry<String, ExtraField> entry : extra_fields.entrySet()) {
            Map<String, Object> data = new HashMap<>();
            data.put("value", entry.getValue().value());
            data.put("uom", entry.getValue().uom());
            data.put("description", entry.getValue().description());

            fields.put(entry.getKey(), Collections.unmodifiableMap(data));
        }

        return Collections.unmodifiableMap(fields);
    }

    /**
     * Flags are read through their accessors, so unset flags appear as false and an unset enabled
     * appears as true. The curves entry holds the JSON of the map after any merge with
     * standardCurves.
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

    /**
     * One configured extra field: a value of any type, its unit of measure and a description.
     */
    static class ExtraField {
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

    /**
     * Only an explicit false disables the normalization; null (unset) counts as enabled.
     */
    public boolean enabled() {
        return !Boolean.FALSE.equals(enabled);
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    /**
     * Passes the resolved settings rather than the raw fields, so unset flags arrive as false and
     * the curves are already merged with standardCurves when merging is on.
     */
    public Live.Action start(Live live, ExtensionQualifier qualifier, StandardCurves standardCurves, DataNormalizationService normalizer, ExtraFieldsSource extraFieldsSource, String normalizerConfigHash) throws Exception {
        return normalizer.start(live, qualifier, standardCurves, targetMessageMnemonic(), filter(), event_type(), curves(standardCurves), ignore_unit_errors(), ignore_missing_units(), extraFieldsSource, include_raw_fields(), normalizerConfigHash);
    }

    /**
     * Passes the same settings as start(), plus the span, progress tracker, extra filter and
     * completion latch that the reprocessing run uses.
     */
    public Live.Action reprocess(Live live, ExtensionQualifier qualifier, StandardCurves standardCurves, DataNormalizationService normalizer, ExtraFieldsSource extraFieldsSource,
                                 String span, DataNormalizationProgress progress, String extraFilter,
                                 AtomicReference<NormalizationLatch> completeLatch, String normalizerConfigHash) throws Exception {
        return normalizer.reprocess(live, qualifier, standardCurves, targetMessageMnemonic(), filter(), event_type(),
                curves(standardCurves), ignore_unit_errors(), ignore_missing_units(), extraFieldsSource, include_raw_fields(),
                span, progress, extraFilter, completeLatch, normalizerConfigHash);
    }
}
