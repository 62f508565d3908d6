/*
 * Turns raw query results into canonical normalized events and forwards them to the event lobby.
 * For each entry of an incoming query event, makeCanonicalEvent reads the map stored under the
 * source mnemonic and converts its value into the unit of the target curve from StandardCurves. It
 * rounds the value to the curve's precision and checks it against the curve's minimum and maximum.
 * It then copies timestamp, index, depth and metadata fields, can convert depth units through the
 * depth normalizer service, attaches error codes, strips raw fields and adds skip flags. Non-null
 * results are entered into the lobby under the escaped event type and the qualifier's full name.
 */
package net.elsaza.liverig.plugin.normalizer;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.elsaza.live.ControlEvent;
import net.elsaza.live.EventLobby;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.liverig.plugin.curves.Curve;
import net.elsaza.liverig.plugin.curves.CurveSource;
import net.elsaza.liverig.plugin.curves.StandardCurves;
import net.elsaza.liverig.plugin.util.MapUtils;
import net.elsaza.liverig.units.UnitConverter;
import net.elsaza.liverig.units.UnitConverterWithFixup;
import net.elsaza.liverig.units.UnitFixup;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Escapes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NormalizerQueryListener implements QueryListener {

    public static final String NORMALIZER_CONFIG = "config";

    private final EventLobby lobby;
    private final String event_type;
    private final String fullQualifier;
    private final StandardCurves curves;
    private final String sourceMnemonic;
    private final String targetMnemonic;
    private final String depthMnemonic;
    /**
     * When non-empty, replaces any uom carried by the source entry before conversion.
     */
    private final String defaultUnit;
    private final String source;
    /**
     * When set, a value that failed conversion or range checks is still published as value, while
     * its error codes are kept.
     */
    private final boolean ignoreUnitErrors;
    /**
     * When set and the source has no unit string, the raw number is used as the target value
     * without unit conversion.
     */
    private final boolean ignoreMissingUnits;
    private final boolean includeRawFields;
    private final ExtraFieldsSource extra_fields;
    /**
     * Written to each event under the config key when non-empty.
     */
    private final String normalizerConfigHash;

    /**
     * Built from constructor arguments; in this class it only takes part in equals, hashCode and
     * toString.
     */
    private final CurveSource.CurveSourceOption curveSourceOption;
    /**
     * When false, every emitted event is marked to skip realtime.
     */
    private final boolean realtime;
    /**
     * May be null, in which case depth and index values are never unit-normalized.
     */
    @Nullable
    private final DepthNormalizerService depthNormalizerService;
    @NotNull
    private final AdjustedTimestampResolutionService adjustedResolutionService;

    public NormalizerQueryListener(EventLobby lobby, ExtensionQualifier qualifier, StandardCurves curves, String event_type, String source, String filter, String sourceMnemonic, String targetMnemonic, String depthMnemonic, String defaultUnit, boolean ignoreUnitErrors, boolean ignoreMissingUnits, ExtraFieldsSource extra_fields, boolean includeRawFields, boolean realtime, String normalizerConfigHash, @Nullable DepthNormalizerService depthNormalizerService, @NotNull AdjustedTimestampResolutionService adjustedResolutionService) {
        this.lobby = lobby;
        // Escaped through Escapes.safeIdentifier once at construction, so every lobby.enter call
        // reuses the same identifier.
        this.event_type = Escapes.safeIdentifier(event_type);
        this.fullQualifier = qualifier.fullQualifier();
        this.curves = curves;
        this.sourceMnemonic = sourceMnemonic;
        this.targetMnemonic = targetMnemonic;
        this.depthMnemonic = depthMnemonic;
        this.defaultUnit = defaultUnit;
        this.source = source;
        this.ignoreUnitErrors = ignoreUnitErrors;
        this.ignoreMissingUnits = ignoreMissingUnits;
        this.includeRawFields = includeRawFields;
        this.extra_fields = extra_fields;
        this.normalizerConfigHash = normalizerConfigHash;
        this.depthNormalizerService = depthNormalizerService;
        this.curveSourceOption = new CurveSource.CurveSourceOption(source, filter, sourceMnemonic, depthMnemonic, defaultUnit);
        this.realtime = realtime;
        this.adjustedResolutionService = adjustedResolutionService;
    }

    String getSourceMnemonic() {
        return sourceMnemonic;
    }

    @Override
    public void onEvent(QueryEvent event, boolean history) {
        // The history flag is not consulted, so historical and live entries are handled alike.
        // Entries that yield no canonical event come back as null and are skipped, and with a null
        // lobby nothing is emitted.
        for (Map<String, Object> entry : event) {
            Map<String, Object> newEvent = makeCanonicalEvent(entry);
            if (newEvent != null && lobby != null)
                lobby.enter(event_type, fullQualifier, newEvent);
        }
    }

    @Override
    public void onControl(ControlEvent event) {
        // no-op
    }

    @VisibleForTesting
    @SuppressWarnings("unchecked")
    Map<String, Object> makeCanonicalEvent(Map<String, Object> input) {
        // Returns null when the input has no map under the source mnemonic or the target curve is
        // unknown; onEvent drops such entries.
        final Map<?, ?> entry = MapUtils.getMap(input, sourceMnemonic);
        if (entry == null)
            return null;
        final Curve curve = curves.getCurve(targetMnemonic);
        if (curve == null)
            return null;

        final String targetUnit = curve.unit();
        final Double targetMinimum = curve.minimum();
        final Double targetMaximum = curve.maximum();
        final Double precision = curve.precision();

        // A curve without a unit turns off conversion, rounding and range checks: the source value
        // is copied to value and converted_value unchanged, and the event counts as valid.
        final boolean bypass = Strings.isNullOrEmpty(targetUnit);

        Object sourceUnit = entry.get("uom");
        final Object sourceValue = entry.get("value");
        final Double sourceValueNumber = Type.NUMBER.cast(sourceValue);
        // A configured default unit wins over the entry's own uom, and it is also what raw_uom
        // reports.
        if (!Strings.isNullOrEmpty(defaultUnit)) {
            sourceUnit = defaultUnit;
        }
        final String sourceUnitString = (sourceUnit instanceof String) ? (String) sourceUnit : null;
        Double targetValue;
        if (bypass)
            targetValue = null;
        else {
            // With ignoreMissingUnits and no unit string the raw number is taken as already in the
            // target unit; otherwise UnitConverter converts it. Either way the curve precision
            // applies, e.g. 3.14159 at precision 2 becomes 3.14.
            targetValue = round(
                    sourceUnitString == null && ignoreMissingUnits ? sourceValueNumber :
                            UnitConverter.convert(sourceValueNumber, sourceUnitString, targetUnit), precision);
        }

        boolean fixup = false;
        // Only runs after a failed conversion with a unit string present. UnitFixup may offer a
        // substitute source unit and the conversion is retried with it. fixup is set as soon as a
        // substitute exists, even if the retry also fails, so broken_src_unit is reported in both
        // cases.
        if (!bypass && targetValue == null && sourceUnitString != null) {
            final String fixupUnit = UnitFixup.fixupUnitFor(sourceUnitString);
            if (fixupUnit != null) {
                fixup = true;
                targetValue = round(UnitConverter.convert(sourceValueNumber, fixupUnit, targetUnit), precision);
            }
        }

        // Valid means converted and within the curve bounds; with minimum 0 and maximum 100, 120
        // is invalid.
        boolean valid = bypass || (targetValue != null
                && (targetMinimum == null || (targetValue >= targetMinimum))
                && (targetMaximum == null || (targetValue <= targetMaximum)));

        Map<String, Object> output = new HashMap<>();
        output.put("raw_mnemonic", sourceMnemonic);
        output.put("raw_value", sourceValue);
        output.put("raw_uom", sourceUnit);
        output.put("mnemonic", targetMnemonic);
        if (bypass) {
            output.put("converted_value", sourceValue);
            output.put("value", sourceValue);
        } else {
            // An out-of-range number still appears as converted_value, but value is left out
            // unless ignoreUnitErrors restores it below.
            if (targetValue != null) {
                output.put("converted_value", targetValue);
            }
            if (valid) {
                output.put("value", targetValue);
            }
        }
        output.put("uom", targetUnit);

        // May be null; every later read from it checks for that.
        final Map<?, ?> metadata_object = MapUtils.getMap(input, "liverig__metadata");

        // add timestamp
        Object index_timestamp = input.get("liverig__index__timestamp");
        if (index_timestamp != null)
            output.put("index_timestamp", index_timestamp);
        Long adjusted_index_timestamp = asLong(index_timestamp);

        // asLong yields null for a non-numeric timestamp, so nothing is added then. Example: index
        // timestamp 1000 with timestamp_adjustment 250 gives 1250 before the resolution service is
        // applied.
        if (adjusted_index_timestamp != null) {
            final Long timestamp_adjustment = metadata_object != null ? getLong(metadata_object, "timestamp_adjustment") : null;
            if (timestamp_adjustment != null)
                adjusted_index_timestamp += timestamp_adjustment;

            adjusted_index_timestamp = adjustedResolutionService.applyResolutionConfiguration(adjusted_index_timestamp);

            output.put("adjusted_index_timestamp", adjusted_index_timestamp);
        }

        // add index
        final Map<?, ?> index_entry = MapUtils.getMap(input, "liverig__index");
        if (index_entry != null) {
            output.put("index_mnemonic", index_entry.get("mnemonic"));
            output.put("index_value", index_entry.get("value"));
            output.put("index_uom", index_entry.get("uom"));
        }

        // add depth
        final Map log_object = MapUtils.getMap(input, "liverig__object");
        final Object requested_index_type = metadata_object != null ? metadata_object.get("requested_index_type") : null;
        // The metadata's requested_index_type takes precedence over the log object's indexType.
        final Object index_type = requested_index_type != null ? requested_index_type : log_object != null ? log_object.get("indexType") : null;
        if (index_type != null)
            output.put("index_type", index_type);
        // A dedicated depth entry under depthMnemonic is preferred; otherwise the index entry
        // serves as depth only when the index type is measured depth or vertical depth.
        final Map<?, ?> depth_entry = depthMnemonic != null ? MapUtils.getMap(input, depthMnemonic) : null;
        if (depth_entry != null) {
            output.put("depth_mnemonic", depthMnemonic);
            // Stored as a Double when Type.NUMBER can cast it, otherwise the original object is
            // kept.
            output.put("depth_value", castToNumberWhenPossible(depth_entry.get("value")));
            output.put("depth_uom", depth_entry.get("uom"));
        } else if (index_entry != null && ("measured depth".equals(index_type) || "vertical depth".equals(index_type))) {
            // a depth-based index doubles as the depth
            output.put("depth_mnemonic", index_entry.get("mnemonic"));
            output.put("depth_value", castToNumberWhenPossible(index_entry.get("value")));
            output.put("depth_uom", index_entry.get("uom"));
        }

        boolean validDepthValue = true;
        boolean validIndexDepth = true;
        final DepthNormalizerParameters depthNormalizer = depthNormalizerService == null ? null : depthNormalizerService.getConfig();
        // Converts depth_value and index_value in place to the configured unit. A false result
        // means a numeric value that could not be converted, reported later as broken_depth_value
        // or broken_index_value.
        if (depthNormalizer != null && depthNormalizer.enabled()) {
            String destUom = depthNormalizer.getUom();
            validDepthValue = tryNormalizeDepth(output, "depth_value", "depth_uom", destUom);
            validIndexDepth = tryNormalizeDepth(output, "index_value", "index_uom", destUom);
        }

        // add capture_timestamp
        Object capture_timestamp = metadata_object != null ? metadata_object.get("capture_timestamp") : null;
        if (capture_timestamp != null)
            output.put("capture_timestamp", capture_timestamp);

        // add server errors
        Object server_errors = metadata_object != null ? metadata_object.get("server_errors") : null;
        if (server_errors != null)
            output.put("server_errors", server_errors);


        // extra outputs (optional)
        if (extra_fields != null)
            extra_fields.putExtra(input, output);

        // add errors
        if (!valid || fixup || !validDepthValue || !validIndexDepth) {
            // Must run before raw fields are removed, because makeCanonicalEventErrors reads
            // raw_value, raw_uom and converted_value from the output map.
            output.put("errors", makeCanonicalEventErrors(output, targetMinimum, targetMaximum, fixup, validDepthValue, validIndexDepth));
        }

        // transform errors into warnings
        if (!valid && ignoreUnitErrors) {
            // Errors stay in place, but the unconverted source value is published, as a number
            // when it can be cast. converted_value is only overwritten when conversion produced
            // nothing.
            if (targetValue == null)
                output.put("converted_value", sourceValueNumber != null ? sourceValueNumber : sourceValue);
            output.put("value", sourceValueNumber != null ? sourceValueNumber : sourceValue);
        }

        // remove raw fields
        if (!this.includeRawFields) {
            // converted_value and capture_timestamp count as raw fields here and are dropped along
            // with the raw_ fields.
            output.remove("raw_mnemonic");
            output.remove("raw_value");
            output.remove("raw_uom");
            output.remove("converted_value");
            output.remove("capture_timestamp");
        }

        // A non-realtime listener, or metadata with realtime set to Boolean false, adds a
        // __control map naming __skiprealtime under doNotStore plus the __skiprealtime flag.
        if (!this.realtime || (metadata_object != null && Boolean.FALSE.equals(metadata_object.get("realtime")))) {
            // realtime skip
            output.put("__control", Collections.singletonMap("doNotStore", "__skiprealtime"));
            output.put("__skiprealtime", true);
        }

        // Only an explicit Boolean false for storage sets the skip flag; a missing or other value
        // adds nothing.
        if (metadata_object != null && Boolean.FALSE.equals(metadata_object.get("storage")))
            output.put("__skipstorage", true);

        if (!Strings.isNullOrEmpty(this.normalizerConfigHash))
            output.put(NORMALIZER_CONFIG, this.normalizerConfigHash);

        return output;
    }

    /**
     * Try to normalize depth value to the given unit.
     *
     * @param output   event map
     * @param valueKey result value key
     * @param uomKey   result uom key
     * @param destUom  destination unit of measurement
     * @return <code>true</code> if depth value was normalized successfully or the original value is not a valid
     * number, <code>false</code> if the normalized value is null or NaN
     */
    protected static boolean tryNormalizeDepth(@NotNull Map<String, Object> output, @NotNull String valueKey, @NotNull String uomKey, @Nullable String destUom) {
        // A missing or non-numeric value counts as success, so events without depth raise no
        // error. On success both the value and its unit key are replaced together, so the stored
        // unit matches the converted value.
        final Double value = Type.NUMBER.cast(output.get(valueKey));
        if (!isValidDouble(value))
            // nothing to normalize
            return true;

        final String srcUom = MapUtils.getString(output, uomKey);
        final Double newValue = UnitConverterWithFixup.convert(value, srcUom, destUom);
        if (!isValidDouble(newValue))
            // normalized depth null or NaN (not anything meaningful)
            return false;

        // all done
        output.put(valueKey, newValue);
        output.put(uomKey, destUom);
        return true;
    }

    private static boolean isValidDouble(Double d) {
        return d != null && !d.isNaN();
    }

    /**
     * Derives error codes from the already-built output map. An unconverted value is diagnosed
     * from its raw and target fields; a converted value can only be off scale. Depth and index
     * codes are appended last.
     */
    private static List<String> makeCanonicalEventErrors(Map<String, Object> event, Double targetMinimum, Double targetMaximum, boolean fixup, boolean validDepth, boolean validIndexDepth) {
        List<String> errors = new ArrayList<>();
        if (fixup)
            errors.add("broken_src_unit");

        Double targetValue = Type.NUMBER.cast(event.get("converted_value"));
        if (targetValue == null) {
            Object uom = event.get("uom");
            Object raw_uom = event.get("raw_uom");
            Object raw_value = event.get("raw_value");
            if (raw_value == null)
                errors.add("missing_src_value");
            else if (Type.NUMBER.cast(raw_value) == null)
                errors.add("broken_src_value");

            if (raw_uom == null)
                errors.add("missing_src_unit");
            if (uom == null)
                errors.add("missing_dst_unit");
            final String sourceUnit = (raw_uom instanceof String) ? (String) raw_uom : null;
            final String targetUnit = (uom instanceof String) ? (String) uom : null;
            boolean sourceKnown = UnitConverter.isKnownUnit(sourceUnit);
            boolean targetKnown = UnitConverter.isKnownUnit(targetUnit);
            if (!sourceKnown)
                errors.add("unknown_src_unit");
            if (!targetKnown)
                errors.add("unknown_dst_unit");

            // A base unit mismatch is checked only when both units are known, so it never appears
            // alongside the unknown-unit codes.
            if (sourceKnown && targetKnown && !UnitConverter.isSameBaseUnit(sourceUnit, targetUnit))
                errors.add("base_unit_mismatch");


        } else {
            // Uses converted_value rather than value, so an out-of-range reading still yields
            // off_scale_low or off_scale_high.
            if (targetMinimum != null && targetValue < targetMinimum)
                errors.add("off_scale_low");
            if (targetMaximum != null && targetValue > targetMaximum)
                errors.add("off_scale_high");
        }

        if (!validDepth)
            errors.add("broken_depth_value");

        if (!validIndexDepth)
            errors.add("broken_index_value");

        return errors;
    }


    private static Long getLong(Map<?, ?> map, String key) {
        return asLong(map.get(key));
    }

    /**
     * A Long is returned as is and any other Number is truncated through longValue (1.9 becomes
     * 1); anything else gives null.
     */
    private static Long asLong(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else {
            return null;
        }
    }

    /**
     * Rounds to precision decimal places with Math.rint, so halves go to the even neighbour: 0.125
     * at precision 2 becomes 12.5, then 12, then 0.12. A null or negative precision leaves the
     * value untouched, and precision 0 rounds to a whole number.
     */
    private static Double round(Double operand, Double precision) {
        if (operand == null || precision == null || precision < 0)
            return operand;
        final double factor = Math.pow(10, precision);
        return Math.rint(operand * factor) / factor;
    }

    /**
     * Returns a Double when Type.NUMBER can cast the value; anything it cannot cast is returned
     * unchanged.
     */
    private static Object castToNumberWhenPossible(Object value) {
        Double cast = Type.NUMBER.cast(value);
        return cast != null ? cast : value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NormalizerQueryListener that = (NormalizerQueryListener) o;
        // Compares configuration fields only. normalizerConfigHash and the two services take no
        // part, matching hashCode.
        return ignoreUnitErrors == that.ignoreUnitErrors
                && ignoreMissingUnits == that.ignoreMissingUnits
                && includeRawFields == that.includeRawFields
                && realtime == that.realtime
                && Objects.equals(lobby, that.lobby) && Objects.equals(event_type, that.event_type)
                && Objects.equals(fullQualifier, that.fullQualifier) && Objects.equals(curves, that.curves)
                && Objects.equals(sourceMnemonic, that.sourceMnemonic) && Objects.equals(targetMnemonic, that.targetMnemonic)
                && Objects.equals(depthMnemonic, that.depthMnemonic) && Objects.equals(defaultUnit, that.defaultUnit)
                && Objects.equals(source, that.source) && Objects.equals(extra_fields, that.extra_fields)
                && Objects.equals(curveSourceOption, that.curveSourceOption);
    }

    @Override
    public int hashCode() {
        return Objects.hash(lobby, event_type, fullQualifier, curves, sourceMnemonic, targetMnemonic, depthMnemonic, defaultUnit, source, ignoreUnitErrors, ignoreMissingUnits, includeRawFields, extra_fields, curveSourceOption, realtime);
    }

    @Override
    public String toString() {
        return "NormalizerQueryListener{" +
                "lobby=" + lobby +
                ", event_type='" + event_type + '\'' +
                ", fullQualifier='" + fullQualifier + '\'' +
                ", curves=" + curves +
                ", sourceMnemonic='" + sourceMnemonic + '\'' +
                ", targetMnemonic='" + targetMnemonic + '\'' +
                ", depthMnemonic='" + depthMnemonic + '\'' +
                ", defaultUnit='" + defaultUnit + '\'' +
                ", source='" + source + '\'' +
                ", ignoreUnitErrors=" + ignoreUnitErrors +
                ", ignoreMissingUnits=" + ignoreMissingUnits +
                ", includeRawFields=" + includeRawFields +
                ", extra_fields=" + extra_fields +
                ", curveSourceOption=" + curveSourceOption +
                ", realtime=" + realtime +
                '}';
    }
}
