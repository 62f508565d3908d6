package net.elsaza.liverig.plugin.curves;

import java.util.LinkedHashSet;
import java.util.Map;

import net.elsaza.liverig.plugin.util.MapUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A curve whose values come from a pipes expression over other properties. The parameters (the
 * properties the expression reads) and the error of the last test are filled in by
 * CalculatedCurves and sent along with the curve.
 */
public class CalculatedCurve extends Curve {
    private final String expression;
    private LinkedHashSet<String> parameters;
    private String error;

    public CalculatedCurve(@NotNull Curve base, String expression) {
        super(base);
        this.expression = expression;
    }

    @NotNull
    public static CalculatedCurve loadFromMap(@NotNull Map<?, ?> map) {
        return new CalculatedCurve(Curve.loadFromMap(map), MapUtils.getString(map, "expression"));
    }

    public String getExpression() {
        return expression;
    }

    @Nullable
    public LinkedHashSet<String> getParameters() {
        return parameters;
    }

    public void setParameters(LinkedHashSet<String> parameters) {
        this.parameters = parameters;
    }

    @Nullable
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
