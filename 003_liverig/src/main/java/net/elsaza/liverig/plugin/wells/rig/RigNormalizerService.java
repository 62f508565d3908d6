/*
 * Normalizer part for rigs that reuses NormalizerAssetService. It changes only one thing: whether
 * the normalizer runs for a given rig, which it decides from the rig's legacy active flag.
 */
package net.elsaza.liverig.plugin.wells.rig;

import java.util.function.Function;

import net.elsaza.live.EntityContext;
import net.elsaza.live.SettingsNode;
import net.elsaza.liverig.plugin.assets.AssetState;
import net.elsaza.liverig.plugin.assets.BaseAssetType;
import net.elsaza.liverig.plugin.normalizer.NormalizerAssetService;
import net.elsaza.liverig.plugin.normalizer.NormalizerReprocessService;
import net.elsaza.liverig.plugin.normalizer.NormalizerService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RigNormalizerService extends NormalizerAssetService {

  public RigNormalizerService(
      @NotNull BaseAssetType base,
      @NotNull EntityContext entityContext,
      @NotNull SettingsNode assetsRoot,
      @NotNull Function<String, AssetState> getAssetState,
      @NotNull NormalizerService normalizerService,
      @Nullable NormalizerReprocessService normalizerReprocessService) {
    super(base, entityContext, assetsRoot, getAssetState, normalizerService, normalizerReprocessService);
  }

  @Override
  protected boolean normalizerEnabled(@NotNull String assetId) {
    Rig rig = (Rig) base.get(assetId);
    // The normalizer is disabled only when the rig is found and its flag is exactly FALSE; a
    // missing rig, a null flag or TRUE all enable it. For example, a rig with legacyActive set to
    // false is skipped, while a rig that was never given the flag runs.
    return rig == null || !Boolean.FALSE.equals(rig.getLegacyActive());
  }
}
