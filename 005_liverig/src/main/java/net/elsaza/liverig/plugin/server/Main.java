/*
 * Plugin entry point. It exports the API package and registers one remote control and one
 * fingerprint config as a plugin service, an engine extension type and a web service.
 */
package net.elsaza.liverig.plugin.server;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.server.api.RemoteControl;

public class Main {
    public void start(Live live) throws Exception {
        // The same two instances go to both the extension and the web service, so both work on
        // shared state.
        RemoteControlImpl remoteControl = new RemoteControlImpl();
        FingerprintConfig fingerprintConfig = new FingerprintConfig();

        live.exportPackage("net.elsaza.liverig.plugin.server.api");
        live.system().registerPluginService(RemoteControl.class, remoteControl);
        live.engine().addExtensionType(new ServerExtension(live, remoteControl, fingerprintConfig));
        live.web().addService("liverig-server", new ServerWebService(remoteControl, fingerprintConfig));
    }
}
