/*
 * Wires the rig asset type into the running Live instance. It registers the rig permissions, looks
 * up the plugin services it depends on, builds a RigTypeService and attaches its reference, state,
 * normalizer, search, attributes and favorites parts to an AssetTypeServiceBuilder, then registers
 * the type under the key "rig". After registration it adds the storage-index, attribute-updater,
 * view and normalizer-config hooks, publishes six lookup tables fed by the event-type lookups, and
 * starts the normalizers. One RigRegistryImpl is shared three ways: it is exposed as a plugin
 * service, served over the web at /rigs, and passed into the NormalizerService. Several later
 * steps fetch the type back through assetService.get(RIG), so they rely on register having run
 * first.
 */
package net.elsaza.liverig.plugin.wells.rig;

import java.util.Objects;

import net.elsaza.live.EntityContext;
import net.elsaza.live.Live;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.LookupTable;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.SettingsRoot;
import net.elsaza.liverig.plugin.assets.AssetChangeNotifier;
import net.elsaza.liverig.plugin.assets.AssetEventTypeLookups;
import net.elsaza.liverig.plugin.assets.AssetReferencesService;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetSearchService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetStateService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.AssetTypeServiceBuilder;
import net.elsaza.liverig.plugin.assets.AssetViewService;
import net.elsaza.liverig.plugin.assets.EntityListService;
import net.elsaza.liverig.plugin.assets.ReferenceAssetService;
import net.elsaza.liverig.plugin.assets.RigRegistryImpl;
import net.elsaza.liverig.plugin.assets.StateAssetService;
import net.elsaza.liverig.plugin.assets.UniqueNameAssetObserver;
import net.elsaza.liverig.plugin.assets.favorites.FavoritesPartService;
import net.elsaza.liverig.plugin.assets.favorites.FavoritesPartServiceImpl;
import net.elsaza.liverig.plugin.curves.ExtraFieldService;
import net.elsaza.liverig.plugin.curves.NormalizerConfigFieldService;
import net.elsaza.liverig.plugin.curves.StandardCurves;
import net.elsaza.liverig.plugin.dataquality.DataQualityService;
import com.google.common.base.Preconditions;
import net.elsaza.liverig.plugin.normalizer.AdjustedTimestampResolutionService;
import net.elsaza.liverig.plugin.normalizer.AssetRegistryService;
import net.elsaza.liverig.plugin.normalizer.ChannelsActivityService;
import net.elsaza.liverig.plugin.normalizer.DataNormalizationService;
import net.elsaza.liverig.plugin.normalizer.DepthNormalizerService;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfigExpressions;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfigObserver;
import net.elsaza.liverig.plugin.normalizer.NormalizerReprocessService;
import net.elsaza.liverig.plugin.normalizer.NormalizerService;
import net.elsaza.liverig.plugin.rigs.RigRegistry;
import net.elsaza.liverig.plugin.wells.rig.attributes.RigAttributesUpdater;
import net.elsaza.liverig.plugin.wells.rig.attributes.RigAttributesView;
import net.elsaza.liverig.plugin.wells.search.AttributeSearcher;
import net.elsaza.liverig.plugin.wells.well.StorageIndexObserver;
import net.elsaza.liverig.plugin.wells.well.views.AttributesViewService;

public class Main {

  /**
   * Asset-type key used for registration, observers, the attributes view, change notifications and
   * favorites; NormalizerConfigObserver later fetches the registered type back by this key.
   */
  private static final String RIG = "rig";

  /**
   * A required plugin service that is missing makes this throw at the point where it is looked up,
   * and every step before that point has already taken effect.
   */
  public void start(
      Live live,
      StandardCurves standardCurves,
      NormalizerConfigFieldService normalizerConfigFieldService)
      throws Exception {
    // Permissions are added before the rig type is registered, because RigTypeService returns
    // VIEW_RIGS and MANAGE_RIGS as its view and manage permissions.
    RigPermission.setup(live);
    EntityContext context = live.data().getContext();
    SettingsRoot settings = live.settings();
    LoggedUser user = live.auth().getLoggedUser();

    AssetViewService assetViewService =
        (AssetViewService) live.system().getPluginService(AssetViewService.class);
    // The view service fails with checkState (IllegalStateException), while the later required
    // services fail through requireNonNull (NullPointerException).
    Preconditions.checkState(assetViewService != null, "Asset view service not registered");

    final DepthNormalizerService depthNormalizerService =
        Objects.requireNonNull(
            (DepthNormalizerService) live.system().getPluginService(DepthNormalizerService.class));
    final AdjustedTimestampResolutionService adjustedTimestampResolutionService =
        Objects.requireNonNull(
            (AdjustedTimestampResolutionService) live.system().getPluginService(AdjustedTimestampResolutionService.class));
    // Combines the depth and timestamp-resolution services into one normalizer, which is shared by
    // both NormalizerService and NormalizerReprocessService below.
    final DataNormalizationService normalizer =
        new DataNormalizationService(depthNormalizerService, adjustedTimestampResolutionService);

    final AssetService assetService =
        (AssetService) live.system().getPluginService(AssetService.class);
    final EntityListService entityListService =
        new EntityListService(context, settings, user);
    final AssetRelationService assetRelationService =
        (AssetRelationService) live.system().getPluginService(AssetRelationService.class);
    // The intervention asset type must already be registered, or requireNonNull throws; it is
    // handed to the rig AttributeSearcher.
    final AssetTypeService interventions =
        Objects.requireNonNull(assetService.get("intervention"));

    final RigTypeService rigTypeService = new RigTypeService(context, settings, entityListService);
    // Settings node under the "rigs" root, given to both the state part and the normalizer part.
    SettingsNode rigsRoot = rigTypeService.getAssetsRootSettingsNode();
    AssetTypeServiceBuilder builder = new AssetTypeServiceBuilder(rigTypeService);
    builder.addPartService(AssetReferencesService.class, new ReferenceAssetService(entityListService));

    ExtraFieldService extraFieldService = new ExtraFieldService(settings);
    // The state part creates each rig's state through NewRigAssetState. Its getAssetState and
    // getState methods are passed below to the normalizer part and to the event-type lookups, so
    // it has to be built before both.
    AssetStateService rigTypeStateService =
        new StateAssetService(
            rigTypeService,
            context,
            rigsRoot,
            new NewRigAssetState(rigTypeService, extraFieldService));
    builder.addStatePart(rigTypeStateService);

    // The ExtraFieldService is shared by the registry and by every per-rig drilling state.
    RigRegistryImpl rigRegistry = new RigRegistryImpl(extraFieldService);
    live.system().registerPluginService(RigRegistry.class, rigRegistry);
    live.web().addService("/rigs", new AssetRegistryService(rigRegistry));

    NormalizerService normalizerService =
        new NormalizerService(
            live, standardCurves, normalizer, rigRegistry, normalizerConfigFieldService);
    // Receives the same inputs as NormalizerService except the rig registry.
    NormalizerReprocessService normalizerReprocessService =
        new NormalizerReprocessService(
            live, standardCurves, normalizer, normalizerConfigFieldService);
    // Gets rig state as a Function over rig ids through the method reference, so it asks the state
    // part each time rather than holding its own copy.
    RigNormalizerService rigTypeNormalizerService =
        new RigNormalizerService(
            rigTypeService,
            context,
            rigsRoot,
            rigTypeStateService::getAssetState,
            normalizerService,
            normalizerReprocessService);

    builder.addNormalizerPart(rigTypeNormalizerService);

    // Searches rigs using the rig type, its state part, its attributes part, the intervention type
    // and the relation service.
    AttributeSearcher rigSearchService =
        new AttributeSearcher(
            rigTypeService,
            rigTypeStateService,
            rigTypeService.getAttributesService(),
            interventions,
            assetRelationService,
            true);
    builder.addPartService(AssetSearchService.class, rigSearchService);
    // Rig changes are published to the engine event lobby, tagged with the rig key and the logged
    // user.
    rigTypeService.getObservers().addObserver(new AssetChangeNotifier(live.engine().getEventLobby(), RIG, user));

    // The lookups read each rig's state through the state part and, as an observer of the rig
    // type, receive rig changes; all six lookup tables below are built from it.
    AssetEventTypeLookups assetEventTypeLookups =
        new AssetEventTypeLookups(rigTypeStateService::getState);
    rigTypeService.getObservers().addObserver(assetEventTypeLookups);
    rigTypeService.getObservers().addObserver(new UniqueNameAssetObserver(rigTypeService));
    builder.addPart(rigTypeService.getAttributesService());
    builder.addPartService(FavoritesPartService.class, new FavoritesPartServiceImpl(user, RIG, settings));
    // Every part is added to the builder before this call; the hooks that follow are attached
    // through assetService by the rig key instead.
    assetService.register(live, RIG, builder);

    StorageIndexObserver storageIndexObserver = new StorageIndexObserver(live.index());
    // The storage index observer is attached through assetService by key, not through the type's
    // own observer list.
    assetService.registerObserver(live, RIG, storageIndexObserver);

    RigAttributesUpdater.registerNewUpdater(live, assetService, assetRelationService);

    assetViewService.registerView(
        live,
        RIG,
        "attributes",
        new AttributesViewService<>(RigAttributesView.class, assetService, assetRelationService, RIG));

    // The six tables come in pairs that map both ways: event type to well name and back, rig name
    // to event type and back, and event type to rig id and back.
    live.engine()
        .addLookupTable(
            new LookupTable(
                "rig_event_type_well_name", "Rig", assetEventTypeLookups.eventTypeToWellName()));
    live.engine()
        .addLookupTable(
            new LookupTable(
                "well_name_rig_event_type", "Well name", assetEventTypeLookups.wellNameToEventType()));

    live.engine()
        .addLookupTable(
            new LookupTable("rig_event_type", "Rig", assetEventTypeLookups.nameToEventType()));
    live.engine()
        .addLookupTable(
            new LookupTable("event_type_rig", "Event type", assetEventTypeLookups.eventTypeToName()));
    live.engine()
        .addLookupTable(
            new LookupTable(
                "event_type_rig_id", "Event type", assetEventTypeLookups.eventTypeToAssetId()));
    live.engine()
        .addLookupTable(
            new LookupTable("rig_id_event_type", "Rig ID", assetEventTypeLookups.assetIdToEventType()));

    standardCurves.registerObserver(live, rigTypeNormalizerService.getCurveObserver());
    rigTypeNormalizerService.startNormalizers();

    ChannelsActivityService channelsActivityService =
        Objects.requireNonNull(
            (ChannelsActivityService) live.system().getPluginService(ChannelsActivityService.class));

    final DataQualityService dataQualityService =
        Objects.requireNonNull((DataQualityService) live.system().getPluginService(DataQualityService.class));

    // Built last because it looks up the registered rig type and the "collector" type by key; if
    // either is absent, requireNonNull throws.
    final NormalizerConfigObserver normalizerConfigObserver =
        new NormalizerConfigObserver(
            live,
            Objects.requireNonNull(assetService.get(RIG)),
            RIG,
            new NormalizerConfigExpressions(live),
            channelsActivityService,
            standardCurves,
            Objects.requireNonNull(assetService.get("collector")),
            dataQualityService);

    assetService.registerObserver(live, RIG, normalizerConfigObserver);
  }
}
