/*
 * Immutable sample holding a timestamp and an x, y pair; each is a boxed Double and may be null,
 * since the constructor checks nothing.
 */
package net.elsaza.liverig.plugin.widgets;

public class CurvePoint {
    private final Double timestamp;
    private final Double x;
    private final Double y;

    public CurvePoint(Double timestamp, Double x, Double y) {
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
    }

    public Double getTimestamp() {
        return timestamp;
    }

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }
}
