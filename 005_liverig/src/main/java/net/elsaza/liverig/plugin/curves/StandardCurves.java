package net.elsaza.liverig.plugin.curves;

/**
 * The standard curves: the target curves, with units and ranges, that data is normalized to.
 */
public interface StandardCurves extends CurvesSettingsHolder<Curve> {
}
