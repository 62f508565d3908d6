package net.elsaza.liverig.plugin.curves;

import java.util.List;
import java.util.Map;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.data.CurvesSettingLogData;
import net.elsaza.liverig.plugin.settings.CurvesSettings;

import org.jetbrains.annotations.Nullable;

/**
 * A set of curves kept in settings. Implementations give their CurvesSettings and how a save is
 * done; the reads, the setting log and the observers go to that CurvesSettings.
 */
public interface CurvesSettingsHolder<T extends Curve> {
    CurvesSettings<T> curvesSettings();

    Map<?, ?> saveToSettings(Map<?, ?> input);

    default Map<String, T> getCurves() {
        return curvesSettings().getCurves();
    }

    @Nullable
    default T getCurve(String mnemonic) {
        return getCurves().get(mnemonic);
    }

    default List<CurvesSettingLogData> loggedCurves(boolean includeData, @Nullable Integer page, @Nullable Integer pageSize) {
        return curvesSettings().loggedCurves(includeData, page, pageSize);
    }

    /**
     * Null when the setting log has no entry with this id for this set.
     */
    @Nullable
    default Map<String, T> loggedCurveById(Integer id) {
        return curvesSettings().loggedCurveById(id);
    }

    default Live.Action registerObserver(Live live, CurvesObserver<T> observer) throws Exception {
        return curvesSettings().registerObserver(live, observer);
    }
}
