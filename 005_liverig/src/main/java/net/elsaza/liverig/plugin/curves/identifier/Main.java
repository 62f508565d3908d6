/*
 * Wires up the curve identifier at plugin start. It builds the service over the plugin's pipes, a
 * settings-backed ChannelsIdentifier under the "channels-id" node and a new Registry, registers it
 * as a plugin service, and mounts its REST resource at /identifier.
 */
package net.elsaza.liverig.plugin.curves.identifier;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.curves.StandardCurves;

public class Main {
	public static final String CHANNELS_ID = "channels-id";

	public void start(Live live, final StandardCurves curves) throws Exception {
		live.exportPackage("net.elsaza.liverig.plugin.curves.identifier");

		final CurveIdentifierService curveIdentifierService = new CurveIdentifierService(live.pipes(),
				new ChannelsIdentifierImpl(live, CHANNELS_ID), curves, new CurveIdentifierService.Registry());
		live.system().registerPluginService(CurveIdentifierService.class, curveIdentifierService);
		live.web().addService("/identifier", new CurveIdentifierResource(curveIdentifierService));
	}
}
