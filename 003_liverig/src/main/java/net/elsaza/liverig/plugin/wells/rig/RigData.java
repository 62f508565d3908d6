/*
 * Data form of a Rig, built by RigTypeService from each rig asset.
 */
package net.elsaza.liverig.plugin.wells.rig;

import net.elsaza.liverig.plugin.assets.AssetData;

public class RigData extends AssetData {
  public RigData(Rig rig) {
    super(rig);
  }
}
