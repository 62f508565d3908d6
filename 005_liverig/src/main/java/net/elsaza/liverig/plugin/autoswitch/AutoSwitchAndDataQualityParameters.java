/*
 * Pairs the auto-switch settings with the data-quality settings, so both travel as one JSON body
 * through the config endpoint's GET and PUT.
 */
package net.elsaza.liverig.plugin.autoswitch;

import net.elsaza.liverig.plugin.dataquality.DataQualityParameters;

public class AutoSwitchAndDataQualityParameters {


    private final AutoSwitchParameters autoSwitchParameters;
    private final DataQualityParameters dataQualityParameters;

    /**
     * Both references are kept exactly as given, with no null check, and can only be read back
     * afterwards.
     */
    public AutoSwitchAndDataQualityParameters(AutoSwitchParameters autoSwitchParameters, DataQualityParameters dataQualityParameters) {
        this.autoSwitchParameters = autoSwitchParameters;
        this.dataQualityParameters = dataQualityParameters;
    }

    public AutoSwitchParameters getAutoSwitchParameters() {
        return autoSwitchParameters;
    }

    public DataQualityParameters getDataQualityParameters() {
        return dataQualityParameters;
    }
}
