package net.elsaza.liverig.plugin.curves;

import java.util.LinkedHashSet;

import net.elsaza.liverig.plugin.data.CurveExpressionTestResult;

import org.jetbrains.annotations.NotNull;

/**
 * The calculated curves, each computed by a pipes expression.
 */
public interface CalculatedCurves extends CurvesSettingsHolder<CalculatedCurve> {
    /**
     * The properties the curve's expression reads, in the order they appear.
     */
    @NotNull
    LinkedHashSet<String> getCurveParameters(@NotNull CalculatedCurve curve);

    @NotNull
    CurveExpressionTestResult testCurve(@NotNull CalculatedCurve curve);

    @NotNull
    CurveExpressionTestResult testExpression(String expression, String quantityType);
}
