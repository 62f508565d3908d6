/*
 * Computes discrete first and second derivatives of a curve, plus an average slope for each, with
 * every slope scaled by a factor. calculate fills the first derivative from the original points
 * when there are at least two. It fills the second derivative from the first-derivative points
 * when there are at least two of those.
 */
package net.elsaza.liverig.plugin.widgets;

import java.util.ArrayList;
import java.util.List;

public class Derivatives {
    private Double firstAverage;
    private List<CurvePoint> firstPoints;
    private Double secondAverage;
    private List<CurvePoint> secondPoints;

    public Double getFirstAverage() {
        return firstAverage;
    }

    public void setFirstAverage(Double firstAverage) {
        this.firstAverage = firstAverage;
    }

    public List<CurvePoint> getFirstPoints() {
        return firstPoints;
    }

    public void setFirstPoints(List<CurvePoint> firstPoints) {
        this.firstPoints = firstPoints;
    }

    public Double getSecondAverage() {
        return secondAverage;
    }

    public void setSecondAverage(Double secondAverage) {
        this.secondAverage = secondAverage;
    }

    public List<CurvePoint> getSecondPoints() {
        return secondPoints;
    }

    public void setSecondPoints(List<CurvePoint> secondPoints) {
        this.secondPoints = secondPoints;
    }

    /**
     * Finite difference dy/dx times factor: points (1,2) and (3,8) with factor 1000 give 6 / 2 *
     * 1000 = 3000. Equal x values give an infinite or NaN result from double division rather than
     * an exception.
     */
    private Double slopeOfSegment(CurvePoint p1, CurvePoint p2, Double factor) {
        return (p2.getY() - p1.getY()) / (p2.getX() - p1.getX()) * factor;
    }

    /**
     * The chord slope between the first and last points, not a mean of the segment slopes.
     */
    private Double averageFirstDerivative(List<CurvePoint> y, Double factor) {
        return slopeOfSegment(y.get(0), y.get(y.size() - 1), factor);
    }

    /**
     * Each slope is stored at the left point of its segment, so n points give n - 1 derivative
     * points.
     */
    private List<CurvePoint> firstDerivative(List<CurvePoint> y, Double factor) {
        List<CurvePoint> dydx = new ArrayList<>();
        for (int i = 0; i < y.size() - 1; i++) {
            Double slp = slopeOfSegment(y.get(i), y.get(i+1), factor);
            dydx.add(new CurvePoint(y.get(i).getTimestamp(), y.get(i).getX(), slp));
        }
        return dydx;
    }

    private Double averageSecondDerivative(List<CurvePoint> y2, Double factor) {
        return slopeOfSegment(y2.get(0), y2.get(y2.size() - 1), factor);
    }

    /**
     * Same differencing applied to first-derivative points, giving n - 2 points for n original
     * points.
     */
    private List<CurvePoint> secondDerivative(List<CurvePoint> y1, Double factor) {
        List<CurvePoint> dydx = new ArrayList<>();
        for (int i = 0; i < y1.size() - 1; i++) {
            Double slp = slopeOfSegment(y1.get(i), y1.get(i+1), factor);
            dydx.add(new CurvePoint(y1.get(i).getTimestamp(), y1.get(i).getX(), slp));
        }
        return dydx;
    }

    /**
     * With fewer than two points nothing is assigned, so values from an earlier call on the same
     * instance remain.
     */
    public void calculate(List<CurvePoint> originalPoints, Double factor) {
        if (originalPoints.size() > 1) {
            firstAverage = averageFirstDerivative(originalPoints, factor);
            firstPoints = firstDerivative(originalPoints, factor);
        }

        if (firstPoints != null && firstPoints.size() > 1) {
            secondPoints = secondDerivative(firstPoints, factor);
            secondAverage = averageSecondDerivative(firstPoints, factor);
        }
    }
}
