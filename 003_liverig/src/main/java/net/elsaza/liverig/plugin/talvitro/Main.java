package net.elsaza.liverig.plugin.talvitro;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.curves.StandardCurves;
import net.elsaza.liverig.plugin.rigs.RigRegistry;

public class Main {

    /**
     * Registers the TALVITRO output extension with the engine, so configs of type liverig-talvitro can
     * be created.
     */
    public void start(Live live,
                      StandardCurves standardCurves,
                      RigRegistry rigRegistry) throws Exception {
        live.engine().addExtensionType(new TALVITROExtension(live, standardCurves, rigRegistry));
    }
}
