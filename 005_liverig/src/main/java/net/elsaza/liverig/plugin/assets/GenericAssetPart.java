/*
 * Stores one named part of each asset in settings under assetsRoot/<assetId>/<settingsKey>,
 * reading it raw or converted to partClass and writing it back. Each write notifies the
 * AssetPartObserver members of the shared observer collection with the asset id and part key.
 * History reads build a SettingLogReader on the same settings node, using the entity context from
 * EntityListService, to list logged revisions or fetch one by its settings id.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.stream.Collectors;

import net.elsaza.live.SettingsNode;
import net.elsaza.liverig.plugin.settings.SettingLogData;
import net.elsaza.liverig.plugin.settings.SettingLogReader;
import net.elsaza.liverig.plugin.util.ObserverCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericAssetPart<T> implements AssetPartService<T> {

    private final String partKey;
    private final Class<T> partClass;
    private final SettingsNode assetsRoot;
    private final String settingsKey;
    private final ObserverCollection<?> observers;
    private final EntityListService entityListService;

    public GenericAssetPart(String partKey,
                            Class<T> partClass,
                            SettingsNode assetsRoot,
                            String settingsKey,
                            ObserverCollection<?> observers,
                            EntityListService entityListService) {
        this.partKey = partKey;
        this.partClass = partClass;
        this.assetsRoot = assetsRoot;
        this.settingsKey = settingsKey;
        this.observers = observers;
        this.entityListService = entityListService;
    }

    @NotNull
    @Override
    public String getPartKey() {
        return partKey;
    }

    @NotNull
    @Override
    public Class<T> getPartClass() {
        return partClass;
    }

    @Nullable
    @Override
    public String getRawPart(@NotNull String id) {
        // Returns the stored value as a raw string with no conversion to partClass.
        return assetsRoot.cd(id).cd(settingsKey).raw();
    }

    @Nullable
    @Override
    public T getPart(@NotNull String id) {
        return assetsRoot.cd(id).cd(settingsKey).get(partClass);
    }

    @Override
    public void setPart(@NotNull String id, @Nullable T data) {
        // The value is written before observers run, so an observer that reads the part sees the
        // new data; a null data argument is passed through to set unchanged.
        assetsRoot.cd(id).cd(settingsKey).set(data);
        // forEach visits only observers of the AssetPartObserver type in the collection.
        observers.forEach(AssetPartObserver.class, observer -> observer.partSet(id, partKey));
    }

    @NotNull
    private SettingLogReader settingLogReader(@NotNull String assetId) {
        // A new reader is built on every call, so no history state is kept between calls.
        return new SettingLogReader(entityListService.getEntityContext(), assetsRoot.cd(assetId).cd(settingsKey));
    }

    @NotNull
    @Override
    public Collection<SettingLogData> partLoggedSettings(@NotNull String assetId) {
        SettingLogReader loggedReader = settingLogReader(assetId);
        // Each logged setting from the reader is wrapped in a SettingLogData and collected into a
        // list.
        return loggedReader.loggedSettingsExact()
            .map(SettingLogData::new)
            .collect(Collectors.toList());
    }

    @Nullable
    @Override
    public T loggedPartById(@NotNull String assetId, @NotNull Integer settingsId) {
        SettingLogReader loggedReader = settingLogReader(assetId);
        // Converts the logged revision with the given settings id to partClass.
        return loggedReader.loggedSettingsById(settingsId, partClass);
    }
}
