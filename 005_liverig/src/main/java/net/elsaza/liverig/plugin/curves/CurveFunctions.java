/*
 * Exposes curve metadata and unit helpers as pipes functions. The lookups by mnemonic share
 * getCurve, which asks the standard curves first and then the calculated ones. Each lookup returns
 * null when neither set knows the mnemonic. curve_described and curve_described_prefix pass the
 * mnemonic and value to a spec supplied as a type parameter.
 */
package net.elsaza.liverig.plugin.curves;

import net.elsaza.liverig.plugin.normalizer.Errors;
import net.elsaza.liverig.units.UnitConverterWithFixup;
import net.elsaza.pipes.DoNotOptimize;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.TypeParam;

import org.jetbrains.annotations.Nullable;

public class CurveFunctions {

    private final StandardCurves standardCurves;
    private final CalculatedCurves calculatedCurves;

    public CurveFunctions(StandardCurves curves, CalculatedCurves calculatedCurves) {
        standardCurves = curves;
        this.calculatedCurves = calculatedCurves;
    }

    @Export
    @DoNotOptimize
    @TypeParam
    public Row curve_described(String mnemonic, Object value, @TypeParam CurvesSpec spec) {
        return spec.eval(mnemonic, value);
    }

    @Export
    @DoNotOptimize
    @TypeParam
    public Row curve_described_prefix(String mnemonic, Object value, @TypeParam CurvesSpecWithPrefix spec) {
        return spec.eval(mnemonic, value);
    }

    @Export
    @DoNotOptimize
    public String curve_lithology(String description) {
        return CurvesGeology.lithology(description);
    }

    @Export
    @DoNotOptimize
    public String curve_unit(String mnemonic) {
        // Null for an unknown mnemonic, as in the other lookups below.
        Curve curve = getCurve(mnemonic);
        if (curve == null)
            return null;
        return curve.unit();
    }

    @Export
    @DoNotOptimize
    public String curve_color(String mnemonic) {
        Curve curve = getCurve(mnemonic);
        if (curve == null)
            return null;
        return curve.color();
    }

    @Export
    @DoNotOptimize
    public String curve_description(String mnemonic) {
        Curve curve = getCurve(mnemonic);
        if (curve == null)
            return null;
        return curve.description();
    }

    @Export
    @DoNotOptimize
    public Double curve_precision(String mnemonic) {
        Curve curve = getCurve(mnemonic);
        if (curve == null)
            return null;
        return curve.precision();
    }

    @Export
    @DoNotOptimize
    public Double curve_minimum(String mnemonic) {
        Curve curve = getCurve(mnemonic);
        if (curve == null)
            return null;
        return curve.minimum();
    }

    @Export
    @DoNotOptimize
    public Double curve_maximum(String mnemonic) {
        Curve curve = getCurve(mnemonic);
        if (curve == null)
            return null;
        return curve.maximum();
    }

    /**
     * Turns an error code into readable text through Errors.describe.
     */
    @Export
    public String curve_error_description(String error) {
        return Errors.describe(error);
    }

    @Export
    public Double curve_unit_convert(Double value, String sourceUnit, String targetUnit) {
        // Returns the converter's result as it is, including null, unlike
        // curve_unit_force_convert.
        return UnitConverterWithFixup.convert(value, sourceUnit, targetUnit);
    }

    @Export
    public Double curve_unit_force_convert(Double value, String sourceUnit, String targetUnit) {
        // When conversion yields null, the input value is returned unchanged.
        Double convertedValue = UnitConverterWithFixup.convert(value, sourceUnit, targetUnit);
        if (convertedValue == null)
            return value;
        return convertedValue;
    }

    @Nullable
    private Curve getCurve(String mnemonic) {
        Curve curve = standardCurves.getCurve(mnemonic);
        if (curve == null)
            curve = calculatedCurves.getCurve(mnemonic);
        return curve;
    }
}
