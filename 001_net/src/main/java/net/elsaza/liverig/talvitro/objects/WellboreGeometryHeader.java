/*
 * Geometry header adding a bottom depth. Its setter returns this, so calls can be chained.
 */
package net.elsaza.liverig.talvitro.objects;

public class WellboreGeometryHeader extends UidName {
  private MeasureValue mdBottom;

  public MeasureValue getMdBottom() {
    return mdBottom;
  }

  public WellboreGeometryHeader setMdBottom(MeasureValue mdBottom) {
    this.mdBottom = mdBottom;
    return this;
  }
}
