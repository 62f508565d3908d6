/*
 * Adapts WellService to the generic asset type contract, so wells can be listed, fetched, saved,
 * deleted and have their setting history read like other assets. It builds three asset parts on
 * the wells settings root: state, a normalizer part that reads state through the state part, and
 * attributes. Save and delete wrap the store calls with notifications to the registered asset
 * observers: validation runs before saving, and a deleting notice goes out before removal. Asset
 * data conversion goes through WellData, either from a plain map via JSON or from a Well at full
 * detail.
 */
package net.elsaza.liverig.plugin.wells.well;

import java.util.Collection;
import java.util.Map;

import net.elsaza.live.LiveJson;
import net.elsaza.live.SettingsNode;
import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetData;
import net.elsaza.liverig.plugin.assets.AssetLoadedObserver;
import net.elsaza.liverig.plugin.assets.AssetNormalizerService;
import net.elsaza.liverig.plugin.assets.AssetObserver;
import net.elsaza.liverig.plugin.assets.AssetStateService;
import net.elsaza.liverig.plugin.assets.AssetTypeBase;
import net.elsaza.liverig.plugin.assets.EntityListService;
import net.elsaza.liverig.plugin.assets.GenericAssetPart;
import net.elsaza.liverig.plugin.assets.SimpleObserverCollection;
import net.elsaza.liverig.plugin.assets.StateAssetService;
import net.elsaza.liverig.plugin.curves.ExtraFieldService;
import net.elsaza.liverig.plugin.normalizer.NormalizerAssetService;
import net.elsaza.liverig.plugin.normalizer.NormalizerReprocessService;
import net.elsaza.liverig.plugin.normalizer.NormalizerService;
import net.elsaza.liverig.plugin.settings.SettingLogData;
import net.elsaza.liverig.plugin.util.ObserverCollection;
import net.elsaza.liverig.plugin.wells.dataset.DatasetSettingsService;
import net.elsaza.liverig.plugin.wells.dataset.DatasetStore;
import net.elsaza.liverig.plugin.wells.web.DtoType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WellTypeService implements AssetTypeBase {

    /**
     * Qualifier type string returned for well assets.
     */
    public static final String WELL = "well";

    private final WellService wellService;
    private final DatasetSettingsService datasetSettingsService;
    private final DatasetStore datasetStore;
    private final EntityListService entityListService;

    private final ObserverCollection<AssetObserver> observers =
            new SimpleObserverCollection<>(this::list, AssetLoadedObserver.class, AssetLoadedObserver::assetLoaded);

    private final StateAssetService stateService;
    private final NormalizerAssetService normalizerService;
    private final GenericAssetPart<WellAttributesView> attributesService;

    public WellTypeService(@NotNull WellService wellService, DatasetSettingsService datasetSettingsService, DatasetStore datasetStore, EntityListService entityListService, NormalizerService normalizerService, NormalizerReprocessService normalizerReprocessService, ExtraFieldService extraFieldService) {
        this.wellService = wellService;
        this.datasetSettingsService = datasetSettingsService;
        this.datasetStore = datasetStore;
        this.entityListService = entityListService;

        // The state part is created first because the normalizer part reads asset state through
        // stateService::getAssetState. Both sit on the wells root that getAssetsRootSettingsNode
        // takes from wellService, which must be assigned before this line.
        this.stateService = new StateAssetService(this, entityListService.getEntityContext(), getAssetsRootSettingsNode(), extraFieldService);
        this.normalizerService = new NormalizerAssetService(this, entityListService.getEntityContext(), getAssetsRootSettingsNode(), stateService::getAssetState, normalizerService, normalizerReprocessService);
        // The attributes part uses an attributes node under the wells root and is given the same
        // observer collection that save and delete notify.
        this.attributesService = new GenericAssetPart<>("attributes", WellAttributesView.class, wellService.getWellsRootSettingsNode(), "attributes", observers, entityListService);
    }

    public AssetStateService getStateService() {
        return stateService;
    }

    public AssetNormalizerService getNormalizerService() {
        return normalizerService;
    }

    @NotNull
    public SettingsNode getAssetsRootSettingsNode() {
        return wellService.getWellsRootSettingsNode();
    }

    @NotNull
    public EntityListService getEntityListService() {
        return entityListService;
    }

    public void startNormalizers() {
        normalizerService.startNormalizers();
    }

    public GenericAssetPart<WellAttributesView> getAttributesService() {
        return attributesService;
    }

    @NotNull
    public String qualifierType() {
        return WELL;
    }

    @NotNull
    public AssetData toAssetData(@NotNull Map<String, ?> map) {
        // The map is turned into a JSON tree and read back as WellData, so its keys must match
        // WellData's JSON field names.
        return LiveJson.fromJson(LiveJson.toJsonTree(map), WellData.class);
    }

    @NotNull
    public AssetData toAssetData(@NotNull Asset asset) {
        // No state service is passed here, unlike the resource, which supplies one.
        return new WellData((Well)asset, null, datasetSettingsService, datasetStore, DtoType.FULL);
    }

    @Override
    @NotNull
    public Collection<? extends Asset> list() {
        // Wells come back with rig names or rig conflicts filled in by WellService.list.
        return wellService.list();
    }

    @Override
    @Nullable
    public Asset get(@NotNull String id) {
        return wellService.get(id);
    }

    @NotNull
    public Asset create() {
        return new Well();
    }

    @Override
    @NotNull
    public String save(@NotNull Asset asset) {
        // Validation runs over the observers before anything is written.
        observers.unsafeForEach(observer -> observer.validateAssetBeforeSave(asset));
        try {
            // The cast means only Well instances can be saved through this type; any other asset
            // ends up as the IllegalArgumentException below.
            String id = wellService.save((Well)asset);
            // assetSaved is sent only after the write has returned an id.
            observers.forEach(observer -> observer.assetSaved(asset));
            return id;
        } catch (Exception e) {
            // Any exception from the write or the assetSaved loop, such as the duplicate-name
            // rejection, leaves as an IllegalArgumentException that keeps only the message.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public void delete(@NotNull String id) {
        // Observers receive assetDeleting while the well's node still exists, and assetDeleted
        // after it is removed.
        observers.forEach(observer -> observer.assetDeleting(id));
        wellService.delete(id);
        observers.forEach(observer -> observer.assetDeleted(id));
    }

    @NotNull
    public Collection<SettingLogData> assetLoggedSettings(@NotNull String assetId) {
        // The entity list service held here supplies the entity context for the log reader.
        return wellService.assetLoggedSettings(assetId, entityListService);
    }

    @Nullable
    public Asset loggedAssetById(@NotNull String assetId, @NotNull Integer settingsId) {
        return wellService.loggedAssetById(assetId, settingsId, entityListService);
    }

    @NotNull
    public ObserverCollection<AssetObserver> getObservers() {
        return observers;
    }

    @NotNull
    public String getViewPermission() {
        // These permission names match the ones the resource requires for viewing and managing
        // wells.
        return "VIEW_WELLS";
    }

    @NotNull
    public String getManagePermission() {
        return "MANAGE_WELLS";
    }
}
