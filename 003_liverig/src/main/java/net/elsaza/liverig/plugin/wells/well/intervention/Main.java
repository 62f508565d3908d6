/*
 * Plugin entry point whose start method wires up the "intervention" asset type. It fetches the
 * asset, relation and view services, builds a WellInterventionTypeService and registers it with
 * the relation service. It then wraps it in a builder with project, completionInfo and
 * drilling_sections parts plus a references part service, and registers the type. The registered
 * type is read back to build a status updater that observes intervention and relation changes, and
 * a view service. A change notifier is attached to the type service last.
 */
package net.elsaza.liverig.plugin.wells.well.intervention;

import java.util.Objects;

import net.elsaza.live.EntityContext;
import net.elsaza.live.EventLobby;
import net.elsaza.live.Live;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.SettingsNode;
import net.elsaza.liverig.plugin.assets.AssetChangeNotifier;
import net.elsaza.liverig.plugin.assets.AssetObserver;
import net.elsaza.liverig.plugin.assets.AssetReferencesService;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.AssetTypeServiceBuilder;
import net.elsaza.liverig.plugin.assets.AssetViewService;
import net.elsaza.liverig.plugin.assets.EntityListService;
import net.elsaza.liverig.plugin.assets.GenericAssetPart;
import net.elsaza.liverig.plugin.assets.ReferenceAssetService;
import net.elsaza.liverig.plugin.util.ObserverCollection;
import net.elsaza.liverig.plugin.wells.well.intervention.completion.CompletionInfo;
import net.elsaza.liverig.plugin.wells.well.intervention.drilling_sections.DrillingSectionPartService;

public class Main {
    public void start(Live live) throws Exception {
        AssetService assetService = live.system().getPluginService(AssetService.class);
        AssetRelationService assetRelationService = live.system().getPluginService(AssetRelationService.class);
        AssetViewService assetViewService = live.system().getPluginService(AssetViewService.class);
        EventLobby eventLobby = live.engine().getEventLobby();
        LoggedUser loggedUser = live.auth().getLoggedUser();
        EntityContext context = live.data().getContext();
        Live.Settings settings = live.settings();
        WellInterventionTypeService wellInterventionTypeService = new WellInterventionTypeService(context, settings, assetRelationService);
        // The type service observes relation changes before the type itself is registered.
        assetRelationService.registerObserver(live, wellInterventionTypeService);

        AssetTypeServiceBuilder typeServiceBuilder = new AssetTypeServiceBuilder(wellInterventionTypeService);

        EntityListService entityListService = new EntityListService(context, settings, loggedUser);

        SettingsNode assetsRootSettingsNode = wellInterventionTypeService.getAssetsRootSettingsNode();
        ObserverCollection<AssetObserver> observers = typeServiceBuilder.getObservers();
        // Each part gets the type service's root settings node and the builder's observer
        // collection, so observers added to that collection see changes made through the parts.
        typeServiceBuilder.addPart(new GenericAssetPart("project", InterventionPartProject.class, assetsRootSettingsNode, "project", observers, entityListService));
        typeServiceBuilder.addPart(new GenericAssetPart("completionInfo", CompletionInfo.class, assetsRootSettingsNode, "completionInfo", observers, entityListService));
        // References are served by a part service keyed by AssetReferencesService, not by a
        // GenericAssetPart.
        typeServiceBuilder.addPartService(AssetReferencesService.class, new ReferenceAssetService(entityListService));
        typeServiceBuilder.addPart(new DrillingSectionPartService(live, "drilling_sections", assetsRootSettingsNode, "drilling_sections", observers, entityListService, assetService, assetRelationService));

        assetService.register(live, "intervention", typeServiceBuilder);
        // Fails with NullPointerException at start if the just-registered type cannot be read
        // back.
        AssetTypeService assetTypeService = Objects.requireNonNull(assetService.get("intervention"));

        WellInterventionStatusUpdater wellInterventionStatusUpdater = new WellInterventionStatusUpdater(assetTypeService, assetRelationService);
        // The same updater listens to changes on intervention assets and to relation changes.
        assetService.registerObserver(live, "intervention", wellInterventionStatusUpdater);
        assetRelationService.registerObserver(live, wellInterventionStatusUpdater);

        WellInterventionTypeViewService interventionView = new WellInterventionTypeViewService(assetTypeService, assetRelationService);
        // Makes the view available under type "intervention" and view name "intervention".
        assetViewService.registerView(live, "intervention", "intervention", interventionView);

        // The notifier holds the logged user fetched once at start and posts intervention changes
        // to the event lobby.
        wellInterventionTypeService.getObservers().addObserver(new AssetChangeNotifier(eventLobby, "intervention", loggedUser));
    }
}
