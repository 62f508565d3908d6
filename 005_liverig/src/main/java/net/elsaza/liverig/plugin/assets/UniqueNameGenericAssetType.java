/*
 * Generic asset type that refuses to save an asset whose name is empty or already used by another
 * asset of this type, comparing names without regard to case. Both checks run in save before the
 * superclass save, so a rejected asset never reaches storage.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Locale;
import java.util.Objects;

import net.elsaza.live.EntityContext;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.SettingsRoot;
import net.elsaza.liverig.plugin.curves.ExtraFieldService;
import net.elsaza.liverig.plugin.guava.base.Preconditions;
import net.elsaza.liverig.plugin.guava.base.Strings;
import net.elsaza.liverig.plugin.normalizer.NormalizerReprocessService;
import net.elsaza.liverig.plugin.normalizer.NormalizerService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UniqueNameGenericAssetType extends GenericAssetType {
    private static final String EMPTY_NAME_MESSAGE = "Asset name can not be empty";
    private static final String TAKEN_NAME_MESSAGE = "Asset name already taken";

    public UniqueNameGenericAssetType(EntityContext entityContext, SettingsRoot settingsRoot, LoggedUser loggedUser,
                                      String assetsSettingsRoot, String nextAssetIdSetting,
                                      String qualifierType, Class<? extends Asset> assetClass, Class<? extends AssetData> assetDataClass, ToAssetData toAssetData,
                                      @NotNull NormalizerService normalizerService,
                                      @Nullable NormalizerReprocessService normalizerReprocessService,
                                      @Nullable ExtraFieldService extraFieldService) {
        super(entityContext, settingsRoot, loggedUser, assetsSettingsRoot, nextAssetIdSetting, qualifierType, assetClass, assetDataClass, toAssetData, normalizerService, normalizerReprocessService, extraFieldService);
    }

    @Override
    public @NotNull String save(@NotNull Asset asset) {
        // A null or empty name fails here, but a name made only of spaces passes this check.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(asset.getName()), EMPTY_NAME_MESSAGE);
        // This check runs second, so an empty name always reports EMPTY_NAME_MESSAGE rather than
        // the taken-name message.
        Preconditions.checkArgument(isNameFree(asset), TAKEN_NAME_MESSAGE);

        return super.save(asset);
    }

    /**
     * Scans every listed asset and skips the entry with the same id as the asset, so re-saving an
     * asset under its own name passes. Example: take a stored entry with id "7" named "Rig-1" and
     * a new asset with a null id named "rig-1". The ids differ, both names lowercase to "rig-1",
     * so noneMatch is false and save rejects the asset.
     */
    boolean isNameFree(@NotNull Asset asset) {
        // Locale.ROOT keeps the lowercasing the same under any default locale. Null names on
        // either side compare as empty strings.
        String name = Strings.nullToEmpty(asset.getName()).toLowerCase(Locale.ROOT);
        return list().stream().noneMatch(entry ->
                !Objects.equals(asset.getId(), entry.getId()) && Objects.equals(name, Strings.nullToEmpty(entry.getName()).toLowerCase(Locale.ROOT)));
    }
}
