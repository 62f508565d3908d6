/*
 * Keeps the drilling calculation parameters in the settings node home/well-calcParams/config and
 * notifies registered observers after each write. Every getter reads the stored settings afresh
 * through getConfig, with no cached copy, so changes made by setConfig show up on the next call.
 */
package net.elsaza.liverig.plugin.wells.drilling;

import net.elsaza.live.Live;
import net.elsaza.live.SettingsNode;
import net.elsaza.liverig.plugin.util.BaseObserverCollection;
import net.elsaza.liverig.plugin.util.ObserverCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DrillingCalcParametersService {
    private static final String WELL_CALC = "well-calcParams";
    private static final String CONFIG = "config";
    private final  SettingsNode settingsNode;
    private final ObserverCollection<CalcParamsSettingsObserver> observers = new BaseObserverCollection<>();

    public DrillingCalcParametersService(@NotNull Live live) {
        this.settingsNode = live.settings().home()
                .cd(WELL_CALC)
                .cd(CONFIG);
    }

    @NotNull
    public DrillingCalcParameters getConfig() {
        DrillingCalcParameters drillingCalcParameters = settingsNode.get(DrillingCalcParameters.class);
        // Missing settings yield the defaults of a new DrillingCalcParameters.
        return drillingCalcParameters != null ? drillingCalcParameters : new DrillingCalcParameters();
    }

    public void setConfig(@Nullable DrillingCalcParameters drillingCalcParameters) {
        settingsNode.set(drillingCalcParameters);
        // Observers run after the write, so one that calls getConfig sees the new values.
        observers.forEach(CalcParamsSettingsObserver::onSetConfig);
    }

    public boolean isBitDepthUpdateHoleDepth() {
        DrillingCalcParameters drillingCalcParameters = getConfig();
        // The disable switch overrides the flag: stored {bitDepthUpdateHoleDepth true, disable
        // true} gives false, and only {true, false} gives true.
        return (drillingCalcParameters.isBitDepthUpdateHoleDepth() && !drillingCalcParameters.isDisable());
    }

    public boolean isDisable() {
        return getConfig().isDisable();
    }

    public void registerObserver(@NotNull Live live, @NotNull CalcParamsSettingsObserver calcParamsSettingsObserver) throws Exception {
        observers.registerObserver(live, calcParamsSettingsObserver);
    }

    public interface CalcParamsSettingsObserver {
        void onSetConfig();
    }
}
