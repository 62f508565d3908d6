/*
 * Asset type that keeps per-asset state entries, keyed by a string and a level, and forwards every
 * state query and update to one StateAssetService. That service gets a factory that calls the
 * overridable newAssetState with the id, its qualifier and the optional extra field service. Each
 * qualifier pairs the type string given at construction with the asset id. The public constructor
 * leaves the extra field service null, while the protected one lets subclasses supply it.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import net.elsaza.live.EntityContext;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.SettingsRoot;
import net.elsaza.liverig.plugin.curves.ExtraFieldService;
import net.elsaza.liverig.plugin.settings.SettingLogData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleAssetType extends BaseAssetType implements AssetStateService {
    /**
     * Type part of every qualifier this class makes. It is set before the state service is built,
     * so the factory never sees it unset.
     */
    private final String qualifierType;

    /**
     * Protected so subclasses can reach the state service directly; it is built once, in the
     * constructor.
     */
    protected final StateAssetService state;

    public SimpleAssetType(EntityContext entityContext, SettingsRoot settingsRoot, LoggedUser loggedUser,
                           String assetsSettingsRoot, String nextAssetIdSetting,
                           String qualifierType, Class<? extends Asset> assetClass, Class<? extends AssetData> assetDataClass, ToAssetData toAssetData) {
        this(entityContext, settingsRoot, loggedUser, assetsSettingsRoot, nextAssetIdSetting, qualifierType, assetClass, assetDataClass, toAssetData, null);
    }

    protected SimpleAssetType(EntityContext entityContext, SettingsRoot settingsRoot, LoggedUser loggedUser,
                           String assetsSettingsRoot, String nextAssetIdSetting,
                           String qualifierType, Class<? extends Asset> assetClass, Class<? extends AssetData> assetDataClass, ToAssetData toAssetData, @Nullable ExtraFieldService extraFieldService) {
        super(entityContext, settingsRoot, loggedUser, assetsSettingsRoot, nextAssetIdSetting, assetClass, assetDataClass, toAssetData);
        this.qualifierType = qualifierType;
        // The lambda captures extraFieldService, so each AssetState the service creates receives
        // the same instance, or null when the public constructor was used.
        state = new StateAssetService(this, getAssetsRootSettingsNode(), getEntityListService(), (id, root, observer) ->
                newAssetState(id, root, qualifier(id), observer, extraFieldService));
    }

    /**
     * Factory hook: a subclass can override it to return its own AssetState subtype for a given id
     * and qualifier.
     */
    protected AssetState newAssetState(@NotNull String id, @NotNull SettingsNode stateRoot, @NotNull ExtensionQualifier qualifier, @NotNull AssetState.Observer assetStateObserver, @Nullable ExtraFieldService extraFieldService) {
        return new AssetState(stateRoot, qualifier, assetStateObserver, extraFieldService);
    }

    @Override
    public @NotNull AssetState getAssetState(@NotNull String id) {
        return state.getAssetState(id);
    }

    /**
     * The result maps each state key to its entries by level, with one EnumMap per key.
     */
    @Override
    public @NotNull Map<String, EnumMap<StateEntry.Level, StateEntry>> listState(@NotNull String id) {
        return state.listState(id);
    }

    @Override
    public @Nullable StateEntry getState(@NotNull String id, @NotNull String key, @Nullable StateEntry.Level level) {
        return state.getState(id, key, level);
    }

    @Override
    public void setState(@NotNull String id, @NotNull String key, @NotNull StateEntry.Level level, @Nullable StateEntry stateEntry) {
        state.setState(id, key, level, stateEntry);
    }

    @Override
    public @NotNull Collection<SettingLogData> stateLoggedSettings(@NotNull String assetId, @NotNull String key, @NotNull StateEntry.Level level) {
        return state.stateLoggedSettings(assetId, key, level);
    }

    @Override
    public @Nullable StateEntry loggedStateById(@NotNull String assetId, @NotNull String key, @NotNull StateEntry.Level level, @NotNull Integer settingsId) {
        return state.loggedStateById(assetId, key, level, settingsId);
    }

    /**
     * Example: with qualifierType "well" and id "12", the qualifier pairs "well" with "12". A new
     * object is made on each call.
     */
    protected @NotNull ExtensionQualifier qualifier(String id) {
        return new ExtensionQualifier(qualifierType, id);
    }
}
