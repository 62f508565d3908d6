/*
 * Mutable holder for four summary values (minimum, maximum, average and standard deviation) and a
 * list of curve points; all start null, and nothing here computes or checks them.
 */
package net.elsaza.liverig.plugin.widgets;

import java.util.List;

public class GeneralAnalysis {
    private Double min;
    private Double max;
    private Double avg;
    private Double stdev;
    private List<CurvePoint> originalCurvePoints;

    public Double getMin() {
        return min;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public Double getAvg() {
        return avg;
    }

    public void setAvg(Double avg) {
        this.avg = avg;
    }

    public Double getStdev() {
        return stdev;
    }

    public void setStdev(Double stdev) {
        this.stdev = stdev;
    }

    public List<CurvePoint> getOriginalCurvePoints() {
        return originalCurvePoints;
    }

    /**
     * Keeps the list passed in, not a copy, so a caller that changes it afterwards changes this
     * object too.
     */
    public void setOriginalCurvePoints(List<CurvePoint> originalCurvePoints) {
        this.originalCurvePoints = originalCurvePoints;
    }
}
