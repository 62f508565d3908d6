/*
 * Acts as the host's LivePlugin entry point for liverig. It first exports a set of shared packages
 * to the host, then starts each bundled sub-plugin in a fixed order. Along the way it registers
 * the PI fetcher and REST sender extension types and a PI data server web service. It finishes
 * with default web setup and the asset-permission migration. The sub-plugin instances are created
 * as fields when Main is constructed and are started once from start.
 */
package net.elsaza.liverig.plugin;

import net.elsaza.live.Live;
import net.elsaza.live.LivePlugin;
import net.elsaza.live.util.PluginUtils;
import net.elsaza.liverig.plugin.migration.Migrations;

public class Main implements LivePlugin {
    /**
     * Each sub-plugin is a separate Main instance that is constructed with this one and started
     * from start below.
     */
    private final net.elsaza.liverig.plugin.assets.Main assets = new net.elsaza.liverig.plugin.assets.Main();
    private final net.elsaza.liverig.plugin.collectors.Main collectors = new net.elsaza.liverig.plugin.collectors.Main();
    private final net.elsaza.liverig.plugin.ncompress.Main ncompress = new net.elsaza.liverig.plugin.ncompress.Main();
    private final net.elsaza.liverig.plugin.curves.Main standardCurves = new net.elsaza.liverig.plugin.curves.Main();
    private final net.elsaza.liverig.plugin.server.Main server = new net.elsaza.liverig.plugin.server.Main();
    private final net.elsaza.liverig.plugin.simplerest.Main simplerest = new net.elsaza.liverig.plugin.simplerest.Main();
    private final net.elsaza.liverig.plugin.autoswitch.Main autoswitch = new net.elsaza.liverig.plugin.autoswitch.Main();
    private final net.elsaza.liverig.plugin.dataquality.Main dataquality = new net.elsaza.liverig.plugin.dataquality.Main();
    private final net.elsaza.liverig.plugin.generic_talvitro.Main genericTalvitro = new net.elsaza.liverig.plugin.generic_talvitro.Main();
    private final Migrations migrations = new Migrations();

    @Override
    public void start(Live live) throws Exception {
        // The exported list and the started sub-plugins differ: assets, server, ncompress,
        // simplerest and generic_talvitro start without being exported here, while rigs,
        // normalizer, data, reprocess and util are exported without being started here.
        live.exportPackage("net.elsaza.liverig.plugin.rigs");
        live.exportPackage("net.elsaza.liverig.plugin.collectors");
        live.exportPackage("net.elsaza.liverig.plugin.normalizer");
        live.exportPackage("net.elsaza.liverig.plugin.data");
        live.exportPackage("net.elsaza.liverig.plugin.reprocess");
        live.exportPackage("net.elsaza.liverig.plugin.util");
        live.exportPackage("net.elsaza.liverig.plugin.curves");
        live.exportPackage("net.elsaza.liverig.plugin.autoswitch");
        live.exportPackage("net.elsaza.liverig.plugin.dataquality");

        assets.start(live);
        server.start(live);
        collectors.start(live);
        ncompress.start(live);
        standardCurves.start(live);
        simplerest.start(live);
        // Both extension types and the PI data server service are built with the same Live
        // instance and registered between simplerest and dataquality.
        live.engine().addExtensionType(new net.elsaza.liverig.plugin.pifetcher.PIFetcherExtension(live));
        live.engine().addExtensionType(new net.elsaza.liverig.plugin.restsender.RestSenderExtension(live));
        live.web().addService("liverig-pifetcher", new net.elsaza.liverig.plugin.pifetcher.DataServerService(live));
        dataquality.start(live);
        autoswitch.start(live);
        genericTalvitro.start(live);

        // Default web setup and the asset-permission migration run last, after every sub-plugin,
        // extension type and service above is registered.
        PluginUtils.defaultWebSetup(live);
        migrations.executeAssetsPermissions(live);
    }
}
