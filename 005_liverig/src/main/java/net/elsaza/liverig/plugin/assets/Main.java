/*
 * Plugin entry point that wires the asset and normalizer services when started. start builds the
 * services in dependency order and attaches two asset lookups as type observers, one that omits
 * restricted assets and one that includes them. It then registers the services with the plugin
 * system by interface and mounts the REST resources under their URL paths. Instances are shared:
 * one assetService fills several roles, and one AssetPerspectivePermission guards both the asset
 * and the activity resources.
 */
package net.elsaza.liverig.plugin.assets;

import net.elsaza.live.EntityContext;
import net.elsaza.live.Live;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.LookupTable;
import net.elsaza.liverig.plugin.normalizer.AdjustedTimestampResolutionResource;
import net.elsaza.liverig.plugin.normalizer.AdjustedTimestampResolutionService;
import net.elsaza.liverig.plugin.normalizer.ChannelsActivityResource;
import net.elsaza.liverig.plugin.normalizer.ChannelsActivityService;
import net.elsaza.liverig.plugin.normalizer.DepthNormalizerResource;
import net.elsaza.liverig.plugin.normalizer.DepthNormalizerService;
import net.elsaza.liverig.plugin.normalizer.NormalizerTemplateResource;
import net.elsaza.liverig.plugin.normalizer.NormalizerTemplateService;

public class Main {

    public void start(Live live) throws Exception {
        LoggedUser loggedUser = live.auth().getLoggedUser();
        EntityContext context = live.data().getContext();

        AdjustedTimestampResolutionService adjustedTimestampResolutionService = new AdjustedTimestampResolutionService(live);
        AssetRelationServiceImpl assetRelationService = new AssetRelationServiceImpl(live.settings());
        // The asset service takes a method reference to the relation service's assetObserver, so
        // the relation service has to be built first.
        AssetServiceImpl assetService = new AssetServiceImpl(assetRelationService::assetObserver);
        ChannelsActivityService channelsActivityService = new ChannelsActivityService();
        // The first call uses false, so these tables get the "_restricted_included" suffix; the
        // second call uses true and keeps the bare table names.
        assetService.registerTypeObserver(live, createAssetsLookupTables(live.engine(), false));
        assetService.registerTypeObserver(live, createAssetsLookupTables(live.engine(), true));
        EntityListService entityListService = new EntityListService(context, live.settings(), loggedUser);
        AssetPerspectivePermission assetPerspectivePermission = new AssetPerspectivePermission(live, entityListService, assetService);
        // The same assetService instance fills two constructor arguments, and the logged user is
        // fetched again instead of reusing loggedUser.
        AssetResource assetResource = new AssetResource(assetService, assetRelationService, assetService, live.engine(),
            live.auth().getLoggedUser(), assetPerspectivePermission);
        NormalizerTemplateService normalizerTemplateService = new NormalizerTemplateService(live, loggedUser, context);
        DepthNormalizerService depthNormalizerService = new DepthNormalizerService(live);

        live.pipes().addInstanceModule(new AssetFunctions(assetService, context));
        live.exportPackage("net.elsaza.liverig.plugin.assets");
        live.exportPackage("net.elsaza.liverig.plugin.settings");
        // Each instance is registered under the class given; assetService appears twice, as
        // AssetService and as AssetViewService.
        live.system().registerPluginService(AssetRelationService.class, assetRelationService);
        live.system().registerPluginService(AssetService.class, assetService);
        live.system().registerPluginService(AssetViewService.class, assetService);
        live.system().registerPluginService(ChannelsActivityService.class, channelsActivityService);
        live.system().registerPluginService(NormalizerTemplateService.class, normalizerTemplateService);
        live.system().registerPluginService(DepthNormalizerService.class, depthNormalizerService);
        live.system().registerPluginService(AdjustedTimestampResolutionService.class, adjustedTimestampResolutionService);

        // Each resource gets its own path prefix; ChannelsActivityResource also receives
        // assetService and the shared permission checker.
        live.web().addService("/assets", assetResource);
        live.web().addService("/activity",
            new ChannelsActivityResource(channelsActivityService, assetService,assetPerspectivePermission));
        live.web().addService("/normalizerTemplate",
            new NormalizerTemplateResource(normalizerTemplateService));
        live.web().addService("/depth-normalizer",
            new DepthNormalizerResource(depthNormalizerService));
        live.web().addService("/adjustedresolution",
            new AdjustedTimestampResolutionResource(adjustedTimestampResolutionService));
    }

    /**
     * Builds a lookup and registers its two directions as engine lookup tables, name to event type
     * and event type to name. For example, omitRestrictedAssets false gives
     * "asset_name_event_type_restricted_included" and "event_type_asset_name_restricted_included",
     * and true gives the bare names. The lookup is returned so the caller can register it as a
     * type observer.
     */
    private GlobalAssetNameEventTypeLookup createAssetsLookupTables(Live.Engine engine, boolean omitRestrictedAssets)
            throws Exception {
        GlobalAssetNameEventTypeLookup lookup = new GlobalAssetNameEventTypeLookup(omitRestrictedAssets);
        String suffix = omitRestrictedAssets ? "" : "_restricted_included";
        engine.addLookupTable(new LookupTable(
            "asset_name_event_type" + suffix,
            "Asset",
            lookup.nameToEventType()));
        engine.addLookupTable(new LookupTable(
            "event_type_asset_name" + suffix,
            "Event type",
            lookup.eventTypeToName()));
        return lookup;
    }
}
