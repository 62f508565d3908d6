/*
 * Stores each asset of one type as a child of a settings node, named by the asset id and holding
 * the asset object. Saving first validates through observers, then assigns a numeric id from a
 * counter kept in a separate settings node, writes the asset and notifies observers. Deletion
 * notifies before and after recursively removing the asset's node tree. Past versions are read
 * from the settings log through SettingLogReader. Subclasses supply the settings paths, qualifier
 * type, asset classes and the Asset-to-AssetData conversion.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.elsaza.live.EntityContext;
import net.elsaza.live.LiveJson;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.SettingsOptions;
import net.elsaza.live.SettingsRoot;
import net.elsaza.liverig.plugin.settings.SettingLogData;
import net.elsaza.liverig.plugin.settings.SettingLogReader;
import net.elsaza.liverig.plugin.util.ObserverCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseAssetType implements AssetTypeBase {
    private final SettingsNode assetsRoot;

    private final EntityContext entityContext;
    private final SettingsNode nextAssetId;
    private final Class<? extends Asset> assetClass;
    private final Class<? extends AssetData> assetDataClass;
    private final ToAssetData toAssetData;
    /**
     * This is the collection the builder adds its part observers to; its constructor arguments tie
     * it to this type's asset list and to observers implementing AssetLoadedObserver.
     */
    private final ObserverCollection<AssetObserver> observers = new SimpleObserverCollection<>(this::list, AssetLoadedObserver.class, AssetLoadedObserver::assetLoaded);
    @NotNull
    private final String qualifierType;


    public BaseAssetType(EntityContext entityContext, SettingsRoot settings, String assetsSettingsRoot, String nextAssetIdSetting, @NotNull String qualifierType, Class<? extends Asset> assetClass, Class<? extends AssetData> assetDataClass, ToAssetData toAssetData) {
        this.entityContext = entityContext;
        // Both paths are resolved once against the settings home, so the assets root and the
        // counter may be separate subtrees.
        assetsRoot = settings.home().cd(assetsSettingsRoot);
        nextAssetId = settings.home().cd(nextAssetIdSetting);
        this.assetClass = assetClass;
        this.assetDataClass = assetDataClass;
        this.toAssetData = toAssetData;
        this.qualifierType = qualifierType;
    }

    @NotNull
    @Override
    public String qualifierType() {
        return qualifierType;
    }

    @NotNull
    public SettingsNode getAssetsRootSettingsNode() {
        return assetsRoot;
    }

    @NotNull
    @Override
    public AssetData toAssetData(@NotNull Map<String, ?> map) {
        return LiveJson.fromJson(LiveJson.toJsonTree(map), assetDataClass);
    }

    @NotNull
    @Override
    public AssetData toAssetData(@NotNull Asset asset) {
        return toAssetData.toAssetData(asset);
    }

    @NotNull
    @Override
    public Collection<? extends Asset> list() {
        // Children whose stored value comes back null as assetClass are skipped, so the list can
        // be shorter than the number of child nodes.
        return assetsRoot.children().stream()
                .map(node -> (Asset) node.get(assetClass))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Nullable
    @Override
    public Asset get(@NotNull String id) {
        return assetsRoot.cd(id).get(assetClass);
    }

    @NotNull
    @Override
    public Asset create() {
        try {
            // Needs an accessible no-argument constructor on assetClass; reflective failures are
            // rethrown unchecked.
            return assetClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @NotNull
    @Override
    public String save(@NotNull Asset asset) {
        // Validate before save
        observers.unsafeForEach(l -> l.validateAssetBeforeSave(asset));
        // A new asset gets its id only here, and the passed object is changed in place; an asset
        // that already has id "7" simply overwrites node 7.
        if (asset.getId() == null) asset.setId(nextAssetId());
        String id = asset.getId();
        assetsRoot.cd(id).set(asset);
        // Observers are told only after the write, so whatever they read from settings already
        // holds the new asset.
        observers.forEach(l -> l.assetSaved(asset));

        return id;
    }

    @Override
    public void delete(@NotNull String id) {
        // Observers hear of the deletion while the node tree still exists and again after it is
        // gone.
        observers.forEach(l -> l.assetDeleting(id));
        delete(assetsRoot.cd(id));
        observers.forEach(l -> l.assetDeleted(id));
    }

    private static void delete(@NotNull SettingsNode node) {
        // Children are removed depth-first before the node itself, so no parent is deleted while
        // it still has entries under it.
        node.children().forEach(BaseAssetType::delete);
        node.delete();
    }

    @NotNull
    private SettingLogReader settingLogReader(@NotNull String assetId) {
        // The reader is scoped to this one asset's node, so the history holds only that asset's
        // settings.
        return new SettingLogReader(entityContext, assetsRoot.cd(assetId));
    }

    @NotNull
    @Override
    public Collection<SettingLogData> assetLoggedSettings(@NotNull String assetId) {
        SettingLogReader loggedReader = settingLogReader(assetId);
        return loggedReader.loggedSettingsExact()
                .map(SettingLogData::new)
                .collect(Collectors.toList());
    }

    @Nullable
    @Override
    public Asset loggedAssetById(@NotNull String assetId, @NotNull Integer settingsId) {
        SettingLogReader loggedReader = settingLogReader(assetId);
        return loggedReader.loggedSettingsById(settingsId, assetClass);
    }

    @NotNull
    private String nextAssetId() {
        // Lock so that callers in the same process never update the counter concurrently
        synchronized (nextAssetId) {
            // Logging is turned off for counter writes, so id allocation leaves no entries in the
            // settings history.
            return nextAssetId.withOptions(new SettingsOptions().enableLog(false), () -> {
                Long id = nextAssetId.get(Long.class);
                // A missing or zero counter counts as 1: the first call returns "1" and stores 2,
                // and the next call returns "2".
                if (id == null || id == 0L) id = 1L;
                nextAssetId.set(id + 1L);
                return id.toString();
            });
        }
    }

    public void setNextAssetMinimumId(long minId) {
        // Lock so that callers in the same process never update the counter concurrently
        synchronized (nextAssetId) {
            nextAssetId.withOptions(new SettingsOptions().enableLog(false), () -> {
                Long id = nextAssetId.get(Long.class);
                // Only ever raises the counter: a stored 5 with minId 10 becomes 10, while a
                // stored 12 stays 12.
                if (id == null || id < minId) nextAssetId.set(minId);
                return null;
            });
        }
    }

    @NotNull
    @Override
    public ObserverCollection<AssetObserver> getObservers() {
        return observers;
    }

    @FunctionalInterface
    public interface ToAssetData {
        @NotNull
        AssetData toAssetData(@NotNull Asset asset);
    }
}
