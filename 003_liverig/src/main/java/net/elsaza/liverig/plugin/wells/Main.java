/*
 * Sets up the wells plugin on a Live instance. start fetches the asset and view services and
 * several normalizer, quality and annotation services from the plugin registry. It builds the
 * well, dataset, normalizer and depth services on top of them, registers the well asset type with
 * its parts, views and observers, and publishes web endpoints. Order matters: the well type is
 * looked up only after it is registered, and the dataset store is published before datasets are
 * initialized. Most required services go through requireNonNull or checkState, so start throws at
 * the first of those that is missing.
 */
package net.elsaza.liverig.plugin.wells;

import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.elsaza.live.EntityContext;
import net.elsaza.live.EventLobby;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.Live;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.MainStorageProvider;
import net.elsaza.live.SettingsRoot;
import net.elsaza.live.plugins.annotations.api.AnnotationService;
import net.elsaza.live.util.PluginUtils;
import net.elsaza.liverig.plugin.assets.AssetChangeNotifier;
import net.elsaza.liverig.plugin.assets.AssetNormalizerService;
import net.elsaza.liverig.plugin.assets.AssetPerspectivePermission;
import net.elsaza.liverig.plugin.assets.AssetReferencesService;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetSearchService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.AssetTypeServiceBuilder;
import net.elsaza.liverig.plugin.assets.AssetTypeViewService;
import net.elsaza.liverig.plugin.assets.AssetViewService;
import net.elsaza.liverig.plugin.assets.CachingAssetTypeViewService;
import net.elsaza.liverig.plugin.assets.EntityListService;
import net.elsaza.liverig.plugin.assets.ReferenceAssetService;
import net.elsaza.liverig.plugin.assets.WebAssetTypeService;
import net.elsaza.liverig.plugin.assets.favorites.FavoritesPartService;
import net.elsaza.liverig.plugin.assets.favorites.FavoritesPartServiceImpl;
import net.elsaza.liverig.plugin.autoswitch.AutoSwitchObserver;
import net.elsaza.liverig.plugin.autoswitch.AutoSwitchService;
import net.elsaza.liverig.plugin.collectors.AssetObserverToUpdateCollectorStatus;
import net.elsaza.liverig.plugin.collectors.CollectorService;
import net.elsaza.liverig.plugin.curves.ExtraFieldService;
import net.elsaza.liverig.plugin.curves.NormalizerConfigFieldService;
import net.elsaza.liverig.plugin.curves.StandardCurves;
import net.elsaza.liverig.plugin.dataquality.DataQualityService;
import net.elsaza.liverig.plugin.normalizer.AdjustedTimestampResolutionService;
import net.elsaza.liverig.plugin.normalizer.ChannelsActivityService;
import net.elsaza.liverig.plugin.normalizer.DataNormalizationService;
import net.elsaza.liverig.plugin.normalizer.DepthNormalizerService;
import net.elsaza.liverig.plugin.normalizer.NormalizerAssetService;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfigExpressions;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfigObserver;
import net.elsaza.liverig.plugin.normalizer.NormalizerReprocessService;
import net.elsaza.liverig.plugin.normalizer.NormalizerService;
import net.elsaza.liverig.plugin.wells.data.DataEventExtractor;
import net.elsaza.liverig.plugin.wells.data.DatasetsInitializer;
import net.elsaza.liverig.plugin.wells.data.FormatUtils;
import net.elsaza.liverig.plugin.wells.data.Formatter;
import net.elsaza.liverig.plugin.wells.data.processors.DataProcessService;
import net.elsaza.liverig.plugin.wells.dataset.DatasetDataService;
import net.elsaza.liverig.plugin.wells.dataset.DatasetIteratorFactory;
import net.elsaza.liverig.plugin.wells.dataset.DatasetResource;
import net.elsaza.liverig.plugin.wells.dataset.DatasetSettingsService;
import net.elsaza.liverig.plugin.wells.dataset.DatasetStore;
import net.elsaza.liverig.plugin.wells.depth.CurrentDepthService;
import net.elsaza.liverig.plugin.wells.depth.InterventionOutputStrategy;
import net.elsaza.liverig.plugin.wells.depth.RigBitDepthObserver;
import net.elsaza.liverig.plugin.wells.depth.RigDepthValueObserver;
import net.elsaza.liverig.plugin.wells.depth.WellBitDepthObserver;
import net.elsaza.liverig.plugin.wells.depth.WellDepthValueObserver;
import net.elsaza.liverig.plugin.wells.drilling.DrillingCalcParametersResource;
import net.elsaza.liverig.plugin.wells.drilling.DrillingCalcParametersService;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParametersConfigService;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParametersTypeConfigService;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.interventions.InterventionTypeConfig;
import net.elsaza.liverig.plugin.wells.reporting.ReportingService;
import net.elsaza.liverig.plugin.wells.search.AttributeSearcher;
import net.elsaza.liverig.plugin.wells.well.StorageIndexObserver;
import net.elsaza.liverig.plugin.wells.well.WellResource;
import net.elsaza.liverig.plugin.wells.well.WellService;
import net.elsaza.liverig.plugin.wells.well.WellServiceRigConfigsCache;
import net.elsaza.liverig.plugin.wells.well.WellTypeService;
import net.elsaza.liverig.plugin.wells.well.attributes.WellAttributesUpdater;
import net.elsaza.liverig.plugin.wells.well.daily_report.WellInterventionDailyLoggerViewService;
import net.elsaza.liverig.plugin.wells.well.intervention.WellInterventionRelatedAssetStateUpdater;
import net.elsaza.liverig.plugin.wells.well.views.NewInterventionDataView;
import net.elsaza.liverig.plugin.wells.well.views.RigViewService;
import net.elsaza.liverig.plugin.wells.well.views.RigWellInterventionViewService;
import net.elsaza.liverig.plugin.wells.well.views.RigWellSectionViewService;
import net.elsaza.liverig.plugin.wells.well.views.RigWellViewService;
import net.elsaza.liverig.plugin.wells.well.views.ViewFunctions;
import net.elsaza.liverig.plugin.wells.well.views.WellAttributesViewService;
import net.elsaza.liverig.plugin.wells.well.views.WellInterventionListView;
import net.elsaza.liverig.plugin.wells.well.views.WellInterventionViewService;
import net.elsaza.liverig.plugin.wells.well.views.WellViewService;
import net.elsaza.pipes.util.Preconditions;

/**
 * The constructor only creates the two nested plugin mains; all registration is deferred to start.
 */
public class Main {
  /**
   * When false, start also starts the weekly admin report (ReportingService); true keeps it off.
   */
  private static final boolean DISABLE_REPORT_SERVICE = true;
  /**
   * Asset type key used for registering the well type, its views and observers, and for building
   * well-scoped ExtensionQualifiers.
   */
  private static final String WELL = "well";
  /**
   * Asset type key for rigs; the rig type itself is looked up from the asset service, not
   * registered here.
   */
  private static final String RIG = "rig";

  /**
   * Nested plugin for data import goals, started inside start before the parameters config lookup.
   */
  private final net.elsaza.liverig.plugin.wells.data_import_goals.Main dataImportGoals;
  private final net.elsaza.liverig.plugin.wells.drilling.parameters_config.Main drillingParamConfig;

  public Main() {
    this.dataImportGoals = new net.elsaza.liverig.plugin.wells.data_import_goals.Main();
    this.drillingParamConfig = new net.elsaza.liverig.plugin.wells.drilling.parameters_config.Main();
  }

  /**
   * stdCurves is the caller's instance and goes to the calc-params resource, the normalizer config
   * observer and the curve observer registration. The normalizer services and auto-switch
   * observers instead receive the StandardCurves looked up from the plugin registry.
   */
  public void start(Live live, final StandardCurves stdCurves) throws Exception {
    EntityContext entityContext = live.data().getContext();
    SettingsRoot settings = live.settings();
    LoggedUser user = live.auth().getLoggedUser();

    AssetService assetService = live.system().getPluginService(AssetService.class);
    AssetViewService assetViewService = live.system().getPluginService(AssetViewService.class);
    // Only the view service is checked here; the asset service is used directly on the next lines.
    Preconditions.checkState(assetViewService != null, "Asset view service not registered");

    WellServiceRigConfigsCache wellService_rigConfigs;
    {
      // The supplier looks up the rig type lazily, and the cache is then registered as a rig
      // observer so it is told about rig changes.
      wellService_rigConfigs = new WellServiceRigConfigsCache(() -> assetService.get(RIG));
      assetService.registerObserver(live, RIG, wellService_rigConfigs);
    }

    // WellService reads rig configuration through the cache above, not from the asset service
    // directly.
    WellService wellService = new WellService(wellService_rigConfigs, settings);
    Formatter formatter = new Formatter(new FormatUtils());
    DataEventExtractor dataEventExtractor = new DataEventExtractor(formatter);
    // Both nested plugins start before anything else is registered. The parameters config service
    // is looked up only after this.
    dataImportGoals.start(live);
    drillingParamConfig.start(live);

    // Starts as null, but the block below either assigns a non-null value or throws, so later uses
    // see a non-null service.
    ParametersTypeConfigService<?> interventionTypeConfigService = null;
    {
      ParametersConfigService parametersConfigService = live.system().getPluginService(ParametersConfigService.class);
      Preconditions.checkState(parametersConfigService != null, "Parameters config service not registered");
      // Looked up by config class; the result is shared by the new-intervention, attributes and
      // rig-well-intervention views.
      interventionTypeConfigService = parametersConfigService.get(InterventionTypeConfig.class);
      Preconditions.checkState(interventionTypeConfigService != null, "Intervention type config service not registered");
    }

    DrillingCalcParametersService drillingCalcParametersService = new DrillingCalcParametersService(live);
    {
      DrillingCalcParametersResource resource = new DrillingCalcParametersResource(drillingCalcParametersService, stdCurves);
      // Exposes drilling calculation parameters under /calcParams, using the caller's stdCurves.
      live.web().addService("/calcParams", resource);
    }

    {
      EventLobby lobby = live.engine().getEventLobby();
      MainStorageProvider storage = live.engine().getMainStorage();
      // The data service and its iterator factory share the same main storage, so iteration reads
      // what the service writes.
      DatasetDataService datasetDataService = new DatasetDataService(lobby, storage, new DatasetIteratorFactory(storage));
      DatasetSettingsService settingsService = new DatasetSettingsService(settings, wellService);
      // Processing chain: settings and data services feed DataProcessService, which in turn feeds
      // the DatasetStore.
      DataProcessService processService = new DataProcessService(live, settingsService, datasetDataService, wellService, dataEventExtractor);
      DatasetStore datasetStore = new DatasetStore(processService, settingsService, wellService, live.auth());
      // Published by class so other plugins can fetch the same store through getPluginService.
      live.system().registerPluginService(DatasetStore.class, datasetStore);

      DatasetsInitializer datasetsInitializer = new DatasetsInitializer(datasetStore, entityContext);
      // Runs at startup against the current entity context, after the store has been published.
      datasetsInitializer.initialize();

      EntityListService entityListService = new EntityListService(entityContext, settings, user);

      DatasetResource datasetResource = new DatasetResource(live.auth(), datasetStore, settingsService);

      // requireNonNull throws a NullPointerException with no message when a plugin service is not
      // registered.
      DepthNormalizerService depthNormalizerService = Objects.requireNonNull(live.system().getPluginService(DepthNormalizerService.class));
      AdjustedTimestampResolutionService adjustedTimestampResolutionService = Objects.requireNonNull(live.system().getPluginService(AdjustedTimestampResolutionService.class));
      DataNormalizationService dataNormalizationService = new DataNormalizationService(depthNormalizerService, adjustedTimestampResolutionService);
      ExtraFieldService extraFieldService = new ExtraFieldService(settings);
      // Not null-checked; this registry instance, not the stdCurves argument, is what the
      // normalizer and auto-switch services get.
      StandardCurves standardCurves = live.system().getPluginService(StandardCurves.class);

      NormalizerService normalizerService;
      NormalizerReprocessService normalizerReprocessService;
      {
        NormalizerConfigFieldService normalizerConfigFieldService = Objects.requireNonNull(live.system().getPluginService(NormalizerConfigFieldService.class));

        // Both normalizer services share one DataNormalizationService and one config field
        // service.
        normalizerService = new NormalizerService(live, standardCurves, dataNormalizationService, normalizerConfigFieldService);
        normalizerReprocessService = new NormalizerReprocessService(live, standardCurves, dataNormalizationService, normalizerConfigFieldService);
      }

      // The intervention asset type must already be registered; it is passed to the searcher and
      // to the rig/well depth observers.
      AssetTypeService intervention = Objects.requireNonNull(assetService.get("intervention"));
      // Not null-checked; passed to the searcher, the state updaters, most of the views and the
      // cross-asset depth observers.
      AssetRelationService assetRelationService = live.system().getPluginService(AssetRelationService.class);

      WellTypeService wellTypeService = new WellTypeService(wellService, settingsService, datasetStore, entityListService, normalizerService, normalizerReprocessService, extraFieldService);
      // The same normalizer part goes into the builder and, when it is a NormalizerAssetService,
      // also gets its curve observer wired to stdCurves.
      AssetNormalizerService wellNormalizerService = wellTypeService.getNormalizerService();
      // Well changes are pushed to the event lobby under the WELL key for the logged user.
      wellTypeService.getObservers().addObserver(new AssetChangeNotifier(lobby, WELL, user));

      // The builder attaches the state, normalizer, favorites, search, references and attributes
      // parts. The state and attributes services are taken from wellTypeService so the parts and
      // the searcher work on the same instances.
      final AssetTypeServiceBuilder builder = new AssetTypeServiceBuilder(wellTypeService)
          .addStatePart(wellTypeService.getStateService())
          .addNormalizerPart(wellNormalizerService)
          .addPartService(FavoritesPartService.class, new FavoritesPartServiceImpl(user, WELL, settings))
          .addPartService(AssetSearchService.class,
              new AttributeSearcher(wellTypeService, wellTypeService.getStateService(), wellTypeService.getAttributesService(),
                  intervention,
                  assetRelationService,
                  false))
          .addPartService(AssetReferencesService.class, new ReferenceAssetService(entityListService))
          .addPart(wellTypeService.getAttributesService());
      // After this call assetService.get(WELL) can return the well type, which the lookups below
      // depend on.
      assetService.register(live, WELL, builder);

      // Rig and well type objects are needed by the auto-switch, normalizer-config and depth
      // observers.
      AssetTypeService rig = Objects.requireNonNull(assetService.get(RIG));
      AssetTypeService well = Objects.requireNonNull(assetService.get(WELL));

      WellAttributesUpdater.registerNewUpdater(live, assetService, assetRelationService);
      // Registers a state updater that ties rig and well assets together, naming the "well_name"
      // and "rig_name" attributes.
      WellInterventionRelatedAssetStateUpdater.registerNewUpdater(live, assetService, assetRelationService, RIG, "well_name", WELL, "rig_name");

      final AssetTypeViewService wellInterventionListViewService = new WellInterventionListView(assetService, assetRelationService);
      // Views are registered by asset type key and view name. The list, new-intervention,
      // attributes and daily-report views are registered without CachingAssetTypeViewService.
      assetViewService.registerView(live, WELL, "intervention", wellInterventionListViewService);

      final AssetTypeViewService newInterventionViewService =
          new NewInterventionDataView(live, assetService, assetViewService, interventionTypeConfigService, assetRelationService, entityListService);
      assetViewService.registerView(live, WELL, "new_intervention", newInterventionViewService);

      WellAttributesViewService wellAttributesViewService = new WellAttributesViewService(assetService,
          assetRelationService,
          interventionTypeConfigService,
          WELL);
      assetViewService.registerView(live, WELL, "attributes", wellAttributesViewService);

      assetViewService.registerView(live, WELL, "daily_report",
          new WellInterventionDailyLoggerViewService(live, assetService, assetRelationService));

      // Registered under the intervention type rather than WELL. This and the following views are
      // wrapped in CachingAssetTypeViewService with 15 and TimeUnit.SECONDS.
      assetViewService.registerView(live, "intervention", "wellInterventionView",
        new CachingAssetTypeViewService(new WellInterventionViewService(assetService, assetRelationService), 15, TimeUnit.SECONDS));

      // FromWell and FromRig variants share view names such as rigView, so the same view name
      // resolves from either a well or a rig asset.
      assetViewService.registerView(live, WELL, "rigView",
        new CachingAssetTypeViewService(new RigViewService.FromWell(assetService, assetRelationService), 15, TimeUnit.SECONDS));

      assetViewService.registerView(live, WELL, "rigWellView",
        new CachingAssetTypeViewService(new RigWellViewService.FromWell(assetService, assetRelationService), 15, TimeUnit.SECONDS));

      assetViewService.registerView(live, WELL, "wellView",
        new CachingAssetTypeViewService(new WellViewService(assetService, assetRelationService), 15, TimeUnit.SECONDS));

      assetViewService.registerView(live, WELL, "rigWellInterventionView",
        new CachingAssetTypeViewService(new RigWellInterventionViewService.FromWell(assetService,
          assetRelationService,
            interventionTypeConfigService), 15, TimeUnit.SECONDS));

      assetViewService.registerView(live, WELL, "rigWellSectionView",
        new CachingAssetTypeViewService(new RigWellSectionViewService.FromWell(assetService, assetRelationService), 15, TimeUnit.SECONDS));

      assetViewService.registerView(live, RIG, "rigView",
        new CachingAssetTypeViewService(new RigViewService.FromRig(assetService, assetRelationService), 15, TimeUnit.SECONDS));

      assetViewService.registerView(live, RIG, "rigWellView",
        new CachingAssetTypeViewService(new RigWellViewService.FromRig(assetService, assetRelationService), 15, TimeUnit.SECONDS));

      assetViewService.registerView(live, RIG, "rigWellInterventionView",
        new CachingAssetTypeViewService(new RigWellInterventionViewService.FromRig(assetService, assetRelationService, interventionTypeConfigService), 15, TimeUnit.SECONDS));

      assetViewService.registerView(live, RIG, "rigWellSectionView",
        new CachingAssetTypeViewService(new RigWellSectionViewService.FromRig(assetService, assetRelationService), 15, TimeUnit.SECONDS));

      ChannelsActivityService channelsActivityService = Objects.requireNonNull(live.system().getPluginService(ChannelsActivityService.class));
      AutoSwitchService autoSwitchService = Objects.requireNonNull(live.system().getPluginService(AutoSwitchService.class));
      DataQualityService dataQualityService = Objects.requireNonNull(live.system().getPluginService(DataQualityService.class));
      AnnotationService annotationService = Objects.requireNonNull(live.system().getPluginService(AnnotationService.class));

      // Each auto-switch observer listens both to channel activity and to changes of its own asset
      // type; the seventh argument is passed as null.
      AutoSwitchObserver autoSwitchObserverWell = new AutoSwitchObserver(live, well, WELL, autoSwitchService, dataQualityService, annotationService, null, standardCurves);
      channelsActivityService.registerObserver(live, autoSwitchObserverWell);
      assetService.registerObserver(live, WELL, autoSwitchObserverWell);

      AutoSwitchObserver autoSwitchObserverRig = new AutoSwitchObserver(live, rig, RIG, autoSwitchService, dataQualityService, annotationService, null, standardCurves);
      channelsActivityService.registerObserver(live, autoSwitchObserverRig);
      assetService.registerObserver(live, RIG, autoSwitchObserverRig);

      // Only the well type gets a normalizer config observer. It also needs the collector type to
      // be registered.
      NormalizerConfigExpressions expressionsPool = new NormalizerConfigExpressions(live);
      NormalizerConfigObserver normalizerConfigObserverWell = new NormalizerConfigObserver(live,
          well,
          WELL,
          expressionsPool,
          channelsActivityService,
          stdCurves,
          Objects.requireNonNull(assetService.get("collector")), dataQualityService);

      assetService.registerObserver(live, WELL, normalizerConfigObserverWell);

      // Keeps the storage index in step with well asset changes.
      StorageIndexObserver storageIndexObserver = new StorageIndexObserver(live.index());
      assetService.registerObserver(live, WELL, storageIndexObserver);

      // Limits concurrent depth calculations shared by all depth observers
      Semaphore semaphore = new Semaphore(4, true);

      // Rig-only observers qualify their output with ExtensionQualifier(RIG, rigID).
      RigDepthValueObserver rigDepthValueObserver = new RigDepthValueObserver(live, rig, rigID -> new ExtensionQualifier(RIG, rigID), drillingCalcParametersService, semaphore);
      RigBitDepthObserver rigBitDepthObserver = new RigBitDepthObserver(live, rig, rigID -> new ExtensionQualifier(RIG, rigID), drillingCalcParametersService, semaphore);

      // Cross-asset observers use the RIG_TO_WELL strategy and are keyed by rig ID. They take the
      // intervention type and relation service to reach the related wells.
      WellDepthValueObserver wellDepthValueObserver = new WellDepthValueObserver(live, rig, well, rigID -> new ExtensionQualifier(RIG, rigID), assetRelationService, intervention, drillingCalcParametersService, semaphore, InterventionOutputStrategy.Type.RIG_TO_WELL);
      WellBitDepthObserver wellBitDepthObserver = new WellBitDepthObserver(live, rig, well, rigID -> new ExtensionQualifier(RIG, rigID), assetRelationService, intervention, drillingCalcParametersService, semaphore, InterventionOutputStrategy.Type.RIG_TO_WELL);

      // Well-only observers key their output by well ID, using ExtensionQualifier(WELL, wellID).
      WellDepthValueObserver wellOnlyDepthValueObserver = new WellDepthValueObserver(live, well, wellID -> new ExtensionQualifier(WELL, wellID), drillingCalcParametersService, semaphore);
      WellBitDepthObserver wellOnlyBitDepthObserver = new WellBitDepthObserver(live, well, wellID -> new ExtensionQualifier(WELL, wellID), drillingCalcParametersService, semaphore);

      // The reverse direction uses the WELL_TO_RIG strategy, keyed by well ID, with the well type
      // as source and the rig type as target.
      RigDepthValueObserver wellToRigDepthValueObserver = new RigDepthValueObserver(live, well, rig, wellID -> new ExtensionQualifier(WELL, wellID), assetRelationService, intervention, drillingCalcParametersService, semaphore, InterventionOutputStrategy.Type.WELL_TO_RIG);
      RigBitDepthObserver wellToRigBitDepthObserver = new RigBitDepthObserver(live, well, rig, wellID -> new ExtensionQualifier(WELL, wellID), assetRelationService, intervention, drillingCalcParametersService, semaphore, InterventionOutputStrategy.Type.WELL_TO_RIG);

      // Four observers go on RIG and four on WELL. The well-named RIG_TO_WELL observers go on RIG
      // because they react to rig changes. All eight share the fair semaphore of four permits, so
      // waiting calculations get permits in arrival order.
      assetService.registerObserver(live, RIG, rigDepthValueObserver);
      assetService.registerObserver(live, RIG, rigBitDepthObserver);
      assetService.registerObserver(live, RIG, wellDepthValueObserver);
      assetService.registerObserver(live, RIG, wellBitDepthObserver);
      assetService.registerObserver(live, WELL, wellOnlyDepthValueObserver);
      assetService.registerObserver(live, WELL, wellOnlyBitDepthObserver);
      assetService.registerObserver(live, WELL, wellToRigDepthValueObserver);
      assetService.registerObserver(live, WELL, wellToRigBitDepthObserver);

      // Rig-side collector status observer; the rig type, the collector type and CollectorService
      // are all required here.
      AssetObserverToUpdateCollectorStatus observerRig = new AssetObserverToUpdateCollectorStatus(live,
          Objects.requireNonNull(assetService.get(RIG)),
          Objects.requireNonNull(assetService.get("collector")),
          RIG,
          Objects.requireNonNull(live.system().getPluginService(CollectorService.class))
      );
      assetService.registerObserver(live, RIG, observerRig);

      // Same wiring for wells, looking the well type up again from the asset service.
      AssetObserverToUpdateCollectorStatus observerWell = new AssetObserverToUpdateCollectorStatus(live,
          Objects.requireNonNull(assetService.get(WELL)),
          Objects.requireNonNull(assetService.get("collector")),
          WELL,
          Objects.requireNonNull(live.system().getPluginService(CollectorService.class))
      );
      assetService.registerObserver(live, WELL, observerWell);

      // Permission checker for asset perspectives; wellWebService applies it to the /wells
      // resource.
      AssetPerspectivePermission assetPerspectivePermission = new AssetPerspectivePermission(live, entityListService, assetService);

      WebAssetTypeService wellWebService = WebAssetTypeService.get(assetService, WELL, assetPerspectivePermission);
      WellResource wellResource = new WellResource(wellWebService, wellService, settingsService, datasetStore);

      Live.Web web = live.web();
      // /wells combines the generic well asset web service with the well-specific services and the
      // dataset store.
      web.addService("/wells", wellResource);
      web.addService("/datasets", datasetResource);
      web.addService("/depth_util", new CurrentDepthService(live.engine()));


      // Adds view functions to the pipes engine, reading the entity context and clock from live at
      // this point.
      live.pipes().addInstanceModule(new ViewFunctions(assetService, assetViewService, live.data().getContext(), live.time().clock()));

      // Adds the four permissions defined in Permissions to the auth service.
      Permission.setup(live);

      // If the normalizer part is not a NormalizerAssetService, no curve observer is registered
      // and curve changes are not forwarded to it.
      if (wellNormalizerService instanceof NormalizerAssetService) {
        stdCurves.registerObserver(live, ((NormalizerAssetService) wellNormalizerService).getCurveObserver());
      }

      // Normalizers start only after every observer, view and endpoint above is in place.
      wellTypeService.startNormalizers();

    }

    // With the flag set to true this branch is skipped, so ReportingService is never started.
    if (!DISABLE_REPORT_SERVICE) {
      new ReportingService().start(live, wellService);
    }

    // Default web setup runs last, after all services have been added.
    PluginUtils.defaultWebSetup(live);
  }

}
