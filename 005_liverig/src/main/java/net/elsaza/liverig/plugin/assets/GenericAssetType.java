/*
 * Builds on the state-keeping asset type by adding normalizer support, and hands every normalizer
 * call to a single NormalizerAssetService made at construction time. The two constructors differ
 * only in whether the asset and data classes are fixed or supplied by the caller. The short
 * constructor uses Asset, AssetData and a converter that wraps an asset in a new AssetData. The
 * helper gets method references back into this object for the qualifier, the per-asset state and
 * the enabled check, so it reads them when it needs them rather than holding copied values.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;

import net.elsaza.live.EntityContext;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.SettingsRoot;
import net.elsaza.liverig.plugin.curves.Curve;
import net.elsaza.liverig.plugin.curves.CurvesObserver;
import net.elsaza.liverig.plugin.curves.ExtraFieldService;
import net.elsaza.liverig.plugin.normalizer.NormalizerAssetService;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;
import net.elsaza.liverig.plugin.normalizer.NormalizerReprocessRequest;
import net.elsaza.liverig.plugin.normalizer.NormalizerReprocessService;
import net.elsaza.liverig.plugin.normalizer.NormalizerReprocessStatus;
import net.elsaza.liverig.plugin.normalizer.NormalizerService;
import net.elsaza.liverig.plugin.settings.SettingLogData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericAssetType extends SimpleAssetType implements AssetNormalizerService {
    /**
     * Created once in the constructor and never replaced; each normalizer method of this class
     * forwards to it unchanged.
     */
    private final NormalizerAssetService normalizer;

    /**
     * Delegates to the full constructor with the base Asset and AssetData classes and the wrapping
     * converter below, keeping the same services.
     */
    public GenericAssetType(EntityContext entityContext, SettingsRoot settingsRoot, LoggedUser loggedUser,
                            String assetsSettingsRoot, String nextAssetIdSetting,
                            String qualifierType,
                            @NotNull NormalizerService normalizerService,
                            @Nullable NormalizerReprocessService normalizerReprocessService,
                            @Nullable ExtraFieldService extraFieldService) {
        this(entityContext, settingsRoot, loggedUser, assetsSettingsRoot, nextAssetIdSetting, qualifierType, Asset.class, AssetData.class, GenericAssetType::myAssetData, normalizerService, normalizerReprocessService, extraFieldService);
    }

    public GenericAssetType(EntityContext entityContext, SettingsRoot settingsRoot, LoggedUser loggedUser,
                            String assetsSettingsRoot, String nextAssetIdSetting,
                            String qualifierType, Class<? extends Asset> assetClass, Class<? extends AssetData> assetDataClass, ToAssetData toAssetData,
                            @NotNull NormalizerService normalizerService,
                            @Nullable NormalizerReprocessService normalizerReprocessService,
                            @Nullable ExtraFieldService extraFieldService) {
        super(entityContext, settingsRoot, loggedUser,
                assetsSettingsRoot, nextAssetIdSetting, qualifierType, assetClass, assetDataClass, toAssetData, extraFieldService);
        // The superclass constructor has already built the state service, so this::getAssetState
        // can be handed over here. Because this::normalizerEnabled dispatches virtually, a
        // subclass override changes which ids the helper treats as enabled.
        normalizer = new NormalizerAssetService(
                this, getAssetsRootSettingsNode(), getEntityListService(), this::qualifier, this::getAssetState, normalizerService, normalizerReprocessService, this::normalizerEnabled);
    }

    /**
     * Default converter for the short constructor: each call wraps the given asset in a fresh
     * AssetData.
     */
    @NotNull
    private static AssetData myAssetData(@NotNull Asset asset) {
        return new AssetData(asset);
    }

    @Override
    public @Nullable NormalizerConfig getNormalizer(@NotNull String id) {
        return normalizer.getNormalizer(id);
    }

    @Override
    public void setNormalizer(@NotNull String id, @Nullable NormalizerConfig config) {
        normalizer.setNormalizer(id, config);
    }

    @Override
    public @Nullable NormalizerReprocessStatus reprocessNormalizer(@NotNull String id, @NotNull NormalizerReprocessRequest request) {
        return normalizer.reprocessNormalizer(id, request);
    }

    /**
     * Returns the observer held by the helper; this class adds nothing of its own to it.
     */
    public CurvesObserver<Curve> getCurveObserver() {
        return normalizer.getCurveObserver();
    }

    public void startNormalizers() {
        normalizer.startNormalizers();
    }

    @Override
    public @NotNull Collection<SettingLogData> normalizerLoggedSettings(@NotNull String assetId) {
        return normalizer.normalizerLoggedSettings(assetId);
    }

    @Override
    public @Nullable NormalizerConfig loggedNormalizerById(@NotNull String assetId, @NotNull Integer settingsId) {
        return normalizer.loggedNormalizerById(assetId, settingsId);
    }

    /**
     * Hook the normalizer helper can consult for an asset id. This version answers true for every
     * id, and a subclass may override it to switch normalizers off for chosen assets.
     */
    protected boolean normalizerEnabled(@NotNull String id) {
        return true;
    }
}
