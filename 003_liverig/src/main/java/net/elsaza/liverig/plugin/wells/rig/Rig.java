/*
 * Rig asset with two optional legacy fields: a qualifier that, when set, replaces the id-based
 * qualifier, and a three-state active flag that RigNormalizerService reads.
 */
package net.elsaza.liverig.plugin.wells.rig;

import net.elsaza.live.ExtensionQualifier;
import net.elsaza.liverig.plugin.assets.Asset;

import org.jetbrains.annotations.NotNull;

public class Rig extends Asset {
  private String legacyQualifier;
  private Boolean legacyActive;

  public String getLegacyQualifier() {
    return legacyQualifier;
  }

  public void setLegacyQualifier(String legacyQualifier) {
    this.legacyQualifier = legacyQualifier;
  }

  public Boolean getLegacyActive() {
    return legacyActive;
  }

  public void setLegacyActive(Boolean legacyActive) {
    this.legacyActive = legacyActive;
  }

  @NotNull
  @Override
  public ExtensionQualifier qualifier() {
    // Example: with legacy qualifier "x" this returns (liverig-input, x); without one, a rig with
    // id "7" gives (rig, 7).
    if (getLegacyQualifier() != null) {
      return new ExtensionQualifier(RigTypeService.LEGACY_QUALIFIER_TYPE, getLegacyQualifier());
    }
    return new ExtensionQualifier(RigTypeService.QUALIFIER_TYPE, getId());
  }
}
