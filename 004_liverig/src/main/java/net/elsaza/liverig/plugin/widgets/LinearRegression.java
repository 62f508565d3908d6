/*
 * Mutable holder for regression results: a coefficients array, slope, intercept, correlation and a
 * list of points, all null until set.
 */
package net.elsaza.liverig.plugin.widgets;

import java.util.List;

public class LinearRegression {
    /**
     * Slope and intercept are separate fields, and nothing keeps them in step with this array.
     */
    private Double[] coefficients;
    private Double slope;
    private Double intercept;
    private Double correlation;
    private List<CurvePoint> points;

    public Double[] getCoefficients() {
        return coefficients;
    }

    /**
     * The array and the points list are each stored and returned as the same object, so changes a
     * caller makes show through here.
     */
    public void setCoefficients(Double[] coefficients) {
        this.coefficients = coefficients;
    }

    public Double getSlope() {
        return slope;
    }

    public void setSlope(Double slope) {
        this.slope = slope;
    }

    public Double getIntercept() {
        return intercept;
    }

    public void setIntercept(Double intercept) {
        this.intercept = intercept;
    }

    public Double getCorrelation() {
        return correlation;
    }

    public void setCorrelation(Double correlation) {
        this.correlation = correlation;
    }

    public List<CurvePoint> getPoints() {
        return points;
    }

    public void setPoints(List<CurvePoint> points) {
        this.points = points;
    }
}
