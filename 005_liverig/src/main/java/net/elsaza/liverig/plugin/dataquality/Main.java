/*
 * Plugin entry point that, on start, creates one DataQualityService and registers it with the
 * system under its own class.
 */
package net.elsaza.liverig.plugin.dataquality;

import net.elsaza.live.Live;

public class Main {
    public void start(Live live) throws Exception {
        DataQualityService dataQualityService = new DataQualityService(live);
        live.system().registerPluginService(DataQualityService.class, dataQualityService);
    }
}
