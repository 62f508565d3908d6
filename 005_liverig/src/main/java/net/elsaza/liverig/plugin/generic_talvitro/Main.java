/*
 * Plugin entry point that registers the generic TALVITRO input extension type with the Live engine
 * on start.
 */
package net.elsaza.liverig.plugin.generic_talvitro;

import net.elsaza.live.Live;

public class Main {
    public void start(Live live) throws Exception {
        live.engine().addExtensionType(new TALVITROExtension(live));
    }
}
