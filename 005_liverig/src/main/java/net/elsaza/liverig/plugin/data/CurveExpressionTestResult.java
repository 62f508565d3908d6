/*
 * Immutable result of testing an expression: a status, the expression that was tested and an
 * optional error message.
 */
package net.elsaza.liverig.plugin.data;

import net.elsaza.live.ElementStatus;

import org.jetbrains.annotations.Nullable;

/**
 * The outcome of compiling a calculated curve's expression: VALID, or INVALID with the compiler's
 * message.
 */
public class CurveExpressionTestResult {
    private final ElementStatus status;
    private final String expression;
    private final String error;

    public CurveExpressionTestResult(ElementStatus status, String expression) {
        // Leaves the error null, so this form suits results that have no message to report.
        this(status, expression, null);
    }

    public CurveExpressionTestResult(ElementStatus status, String expression, String error) {
        this.status = status;
        this.expression = expression;
        this.error = error;
    }

    public ElementStatus getStatus() {
        return status;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * Null when the two-argument constructor was used or when null was passed as the error.
     */
    @Nullable
    public String getError() {
        return error;
    }
}
