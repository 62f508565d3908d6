package net.elsaza.liverig.plugin.curves;

import java.util.Map;

/**
 * Told of every save of a curve set, with the whole set as saved.
 */
public interface CurvesObserver<T extends Curve> {
    void onCurvesChange(Map<String, T> curves);
}
