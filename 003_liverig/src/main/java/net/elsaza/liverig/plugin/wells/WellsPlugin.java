package net.elsaza.liverig.plugin.wells;

import java.util.Objects;

import net.elsaza.live.Live;
import net.elsaza.live.LivePlugin;
import net.elsaza.liverig.plugin.curves.NormalizerConfigFieldService;
import net.elsaza.liverig.plugin.curves.StandardCurves;

/**
 * The wells plugin. The host starts it after the liverig plugin, whose services it takes from the
 * plugin services. The modules start in the order their lookups need: interventions, rigs (which
 * registers the RigRegistry), wells.
 */
public class WellsPlugin implements LivePlugin {
    private final net.elsaza.liverig.plugin.wells.well.intervention.Main interventions = new net.elsaza.liverig.plugin.wells.well.intervention.Main();
    private final net.elsaza.liverig.plugin.wells.rig.Main rigs = new net.elsaza.liverig.plugin.wells.rig.Main();
    private final Main wells = new Main();

    @Override
    public void start(Live live) throws Exception {
        StandardCurves standardCurves = Objects.requireNonNull(live.system().getPluginService(StandardCurves.class));
        NormalizerConfigFieldService normalizerConfigFieldService = Objects.requireNonNull(live.system().getPluginService(NormalizerConfigFieldService.class));

        interventions.start(live);
        rigs.start(live, standardCurves, normalizerConfigFieldService);
        wells.start(live, standardCurves);
    }
}
