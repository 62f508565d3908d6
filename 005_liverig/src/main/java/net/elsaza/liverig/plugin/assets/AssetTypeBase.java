/*
 * Operations an asset type offers: listing, loading, creating, saving and deleting assets, turning
 * maps or assets into AssetData, reading logged history, and reporting its permissions and
 * observers. The logged-history methods default to empty results.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import net.elsaza.live.ExtensionQualifier;
import net.elsaza.liverig.plugin.settings.SettingLogData;
import net.elsaza.liverig.plugin.util.ObserverCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AssetTypeBase {
    @NotNull
    AssetData toAssetData(@NotNull final Map<String, ?> data);
    @NotNull
    AssetData toAssetData(@NotNull Asset asset);
    @NotNull
    Collection<? extends Asset> list();
    @Nullable
    Asset get(@NotNull String id);
    @NotNull
    Asset create();
    @NotNull
    String save(@NotNull Asset asset);
    void delete(@NotNull String id);
    default @NotNull
    Collection<SettingLogData> assetLoggedSettings(@NotNull String assetId) {
        return Collections.emptyList();
    }
    default @Nullable Asset loggedAssetById(@NotNull String assetId, @NotNull Integer settingsId) {
        return null;
    }
    @NotNull
    ObserverCollection<AssetObserver> getObservers();
    @NotNull
    String getViewPermission();
    @NotNull
    String getManagePermission();
    @NotNull
    String qualifierType();

    /**
     * Builds an ExtensionQualifier from this type's qualifierType and the asset id.
     */
    default @NotNull
    ExtensionQualifier qualifier(String id) {
        return new ExtensionQualifier(qualifierType(), id);
    }
}
