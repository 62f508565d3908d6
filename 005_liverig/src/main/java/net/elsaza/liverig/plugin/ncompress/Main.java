/*
 * Registers NCompressPipe with the plugin's pipes so @ncompress can be constructed.
 */
package net.elsaza.liverig.plugin.ncompress;

import net.elsaza.live.Live;

public class Main {
    public void start(Live pluginContext) throws Exception {
        pluginContext.pipes()
                .addConstructor(NCompressPipe.class);
    }
}
