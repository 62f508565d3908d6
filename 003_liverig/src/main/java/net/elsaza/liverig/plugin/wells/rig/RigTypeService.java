/*
 * Rig asset type. Rigs are stored under the "rigs" settings root with ids taken from the nextRigId
 * counter, are built as Rig and RigData, and are guarded by VIEW_RIGS and MANAGE_RIGS. The type
 * owns the attributes part, which shares its settings root and observer list. It overrides
 * qualifier lookup so that rigs carrying a legacy qualifier are addressed by the liverig-input
 * qualifier type.
 */
package net.elsaza.liverig.plugin.wells.rig;

import net.elsaza.live.EntityContext;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.SettingsRoot;
import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.BaseAssetType;
import net.elsaza.liverig.plugin.assets.EntityListService;
import net.elsaza.liverig.plugin.assets.GenericAssetPart;
import net.elsaza.liverig.plugin.wells.rig.attributes.RigAttributesView;

import org.jetbrains.annotations.NotNull;

public class RigTypeService extends BaseAssetType {
  private static final String RIGS_SETTINGS_ROOT = "rigs";

  private static final String NEXT_RIG_ID = "nextRigId";

  public static final String QUALIFIER_TYPE = "rig";

  /**
   * Package-private so that Rig builds the same legacy qualifier that qualifier(String) returns.
   */
  static final String LEGACY_QUALIFIER_TYPE = "liverig-input";
  @NotNull private final GenericAssetPart<RigAttributesView> attributesService;

  public RigTypeService(
      EntityContext entityContext,
      SettingsRoot settings,
      @NotNull EntityListService entityListService) {
    super(
        entityContext,
        settings,
        RIGS_SETTINGS_ROOT,
        NEXT_RIG_ID,
        QUALIFIER_TYPE,
        Rig.class,
        RigData.class,
        RigTypeService::myAssetData);
    // Built after super, so getAssetsRootSettingsNode and getObservers already return the base
    // type's values, and the attributes part shares the rig type's observers.
    this.attributesService =
        new GenericAssetPart<>(
            "attributes",
            RigAttributesView.class,
            getAssetsRootSettingsNode(),
            "attributes",
            getObservers(),
            entityListService);
  }

  @NotNull
  private static RigData myAssetData(@NotNull Asset asset) {
    return new RigData((Rig) asset);
  }

  @Override
  @NotNull
  public ExtensionQualifier qualifier(String assetId) {
    Rig rig;
    // A null id, an unknown id or a rig without a legacy qualifier all fall through to the base
    // qualifier; the assignment inside the condition fetches the rig only once.
    if (assetId != null && (rig = (Rig) get(assetId)) != null && rig.getLegacyQualifier() != null) {
      return new ExtensionQualifier(LEGACY_QUALIFIER_TYPE, rig.getLegacyQualifier());
    }
    return super.qualifier(assetId);
  }

  @NotNull
  public GenericAssetPart<RigAttributesView> getAttributesService() {
    return attributesService;
  }

  @NotNull
  @Override
  public String getViewPermission() {
    return RigPermission.VIEW_RIGS;
  }

  @NotNull
  @Override
  public String getManagePermission() {
    return RigPermission.MANAGE_RIGS;
  }
}
