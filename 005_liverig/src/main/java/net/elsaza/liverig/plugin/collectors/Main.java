/*
 * Plugin entry point that wires the collector feature into the Live host. It registers
 * CollectorService and the "collector" asset type, builds the TALVITRO service over remote control
 * and a temporary cache, and migrates server collectors. It then starts the status queries and
 * publishes the "/collectors" and "/healthcheck_settings" web services. Finally it starts the
 * disk-space and stats monitors. Steps later in start read state that earlier steps set up, so the
 * order of calls matters.
 */
package net.elsaza.liverig.plugin.collectors;

import java.util.Objects;

import net.elsaza.live.EntityContext;
import net.elsaza.live.Live;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.SettingsRoot;
import net.elsaza.liverig.plugin.assets.AssetReferencesService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetTypeServiceBuilder;
import net.elsaza.liverig.plugin.assets.EntityListService;
import net.elsaza.liverig.plugin.assets.ReferenceAssetService;
import net.elsaza.liverig.plugin.assets.StateAssetService;
import net.elsaza.liverig.plugin.curves.ExtraFieldService;
import com.google.common.base.Preconditions;
import net.elsaza.liverig.plugin.healthcheck.CollectorDiskSpaceMonitor;
import net.elsaza.liverig.plugin.healthcheck.CollectorStatsMonitor;
import net.elsaza.liverig.plugin.healthcheck.HealthcheckConfigHolder;
import net.elsaza.liverig.plugin.healthcheck.HealthcheckSettingsResource;
import net.elsaza.liverig.plugin.server.api.RemoteControl;
import net.elsaza.pipes.time.Clock;

public class Main {

    /**
     * Any exception escapes start, and the steps after the failing one do not run.
     */
    public void start(Live live) throws Exception {
        CollectorPermission.setup(live);
        final EntityContext entityContext = live.data().getContext();
        SettingsRoot settings = live.settings();
        LoggedUser loggedUser = live.auth().getLoggedUser();
        CollectorService collectorService = new CollectorService(settings);
        live.system().registerPluginService(CollectorService.class, collectorService);

        EntityListService entityListService = new EntityListService(entityContext, settings, loggedUser);

        CollectorTypeService collectorTypeService = new CollectorTypeService(entityContext, settings);

        // Throws NullPointerException when no AssetService plugin service is registered, which
        // stops start before any collector asset type exists.
        AssetService assetService = Preconditions.checkNotNull(live.system().getPluginService(AssetService.class));
        // The type service is also registered as its own CollectorPartService, which
        // QueryRunnerToUpdateCollectorStatus later fetches by that class.
        AssetTypeServiceBuilder builder = new AssetTypeServiceBuilder(collectorTypeService)
                .addPartService(CollectorPartService.class, collectorTypeService)
                .addPartService(AssetReferencesService.class, new ReferenceAssetService(entityListService))
                .addStatePart(new StateAssetService(collectorTypeService, entityContext, collectorTypeService.getAssetsRootSettingsNode(), (ExtraFieldService) null));

        // This name must match the assetService.get("collector") lookup below, which would
        // otherwise return null and fail requireNonNull.
        assetService.register(live, "collector", builder);

        Clock clock = live.time().clock();
        // Fails the start if the RemoteControl plugin service is absent.
        RemoteControl remoteControl = Preconditions.checkNotNull(live.system().getPluginService(RemoteControl.class));
        CollectorBestEffortTemporaryCache collectorTemporaryCache = new CollectorBestEffortTemporaryCache(live);
        CollectorTALVITROService collectorTalvitroService = new CollectorTALVITROService(clock, remoteControl, collectorTemporaryCache);
        CollectorResource collectorResource = new CollectorResource(assetService, collectorService, collectorTalvitroService);

        CollectorMigrationService collectorMigrationService = new CollectorMigrationService(entityContext, collectorTypeService);
        // Migration runs before the status queries start, so query listeners see migrated
        // collectors.
        collectorMigrationService.migrateServerCollectors();

        // The constructor resets collector states to offline and registers an observer. The
        // explicit call then starts the queries for the first time.
        new QueryRunnerToUpdateCollectorStatus(live, Objects.requireNonNull(assetService.get("collector")), collectorService).runGlobalQueriesToUpdateCollector();

        live.web().addService("/collectors", collectorResource);

        CollectorDiskSpaceMonitor diskSpaceMonitor = new CollectorDiskSpaceMonitor();
        CollectorStatsMonitor generalStatsMonitor =  new CollectorStatsMonitor();
        // The holder receives both monitors; each one is started with the config read from the
        // holder at this point.
        HealthcheckConfigHolder configHolder = new HealthcheckConfigHolder(live, diskSpaceMonitor, generalStatsMonitor);
        live.web().addService("/healthcheck_settings", new HealthcheckSettingsResource(configHolder));

        diskSpaceMonitor.start(live, configHolder.getConfig());
        generalStatsMonitor.start(live, configHolder.getConfig());
    }

}
