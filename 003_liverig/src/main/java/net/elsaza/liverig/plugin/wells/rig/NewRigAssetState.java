/*
 * Factory that StateAssetService calls to create a rig's state. Each state is a DrillingAssetState
 * stored under the given settings node and keyed by the qualifier that the asset type computes for
 * the id, and all of them share one ExtraFieldService.
 */
package net.elsaza.liverig.plugin.wells.rig;

import net.elsaza.live.SettingsNode;
import net.elsaza.liverig.plugin.assets.AssetState;
import net.elsaza.liverig.plugin.assets.AssetTypeBase;
import net.elsaza.liverig.plugin.assets.StateAssetService;
import net.elsaza.liverig.plugin.curves.ExtraFieldService;
import net.elsaza.liverig.plugin.wells.drilling.DrillingAssetState;

import org.jetbrains.annotations.NotNull;

public class NewRigAssetState implements StateAssetService.NewAssetState {
  @NotNull private final AssetTypeBase base;

  private final ExtraFieldService extraFieldService;

  public NewRigAssetState(@NotNull AssetTypeBase base, final ExtraFieldService extraFieldService) {
    this.base = base;
    this.extraFieldService = extraFieldService;
  }

  @NotNull
  @Override
  public AssetState newAssetState(
      @NotNull String id,
      @NotNull SettingsNode stateRoot,
      @NotNull AssetState.Observer assetStateObserver) {
    // When base is the RigTypeService, as in Main, a rig that has a legacy qualifier gets its
    // state keyed by that legacy qualifier.
    return new DrillingAssetState(stateRoot, base.qualifier(id), assetStateObserver, extraFieldService);
  }
}
