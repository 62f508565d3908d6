/*
 * Plugin startup: it requires the data-quality service to be registered already, builds the
 * auto-switch service, registers it so others can look it up by class, and mounts the config
 * resource under /autoSwitch.
 */
package net.elsaza.liverig.plugin.autoswitch;

import java.util.Objects;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.dataquality.DataQualityService;

public class Main {
    public void start(Live live) throws Exception {
        final DataQualityService dataQualityService = Objects.requireNonNull(live.system().getPluginService(DataQualityService.class));
        final AutoSwitchService autoSwitchService = new AutoSwitchService(live);
        final AutoSwitchParametersResource autoSwitchParametersResource = new AutoSwitchParametersResource(autoSwitchService, dataQualityService);
        live.system().registerPluginService(AutoSwitchService.class, autoSwitchService);
        live.web().addService("/autoSwitch", autoSwitchParametersResource);
    }
}
