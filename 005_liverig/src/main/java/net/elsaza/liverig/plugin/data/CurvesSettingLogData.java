package net.elsaza.liverig.plugin.data;

import net.elsaza.live.model.SettingLog;
import net.elsaza.liverig.plugin.settings.SettingLogData;

/**
 * One logged save of a curve set; the new value is the saved set as JSON text.
 */
public class CurvesSettingLogData extends SettingLogData {
    public CurvesSettingLogData(SettingLog settingLog) {
        super(settingLog);
    }

    private CurvesSettingLogData(CurvesSettingLogData data, String newValue) {
        super(data, newValue);
    }

    @Override
    public CurvesSettingLogData withoutNewValue() {
        return new CurvesSettingLogData(this, null);
    }
}
