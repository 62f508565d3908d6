/*
 * One geometry section with top and bottom measured depths and top and bottom vertical depths.
 * Nothing checks that top lies above bottom.
 */
package net.elsaza.liverig.talvitro.objects;

public class WellboreGeometrySection {
  private String uid;
  /**
   * These four fields have package access, so other classes in this package can read or write them
   * without going through the setters.
   */
  MeasureValue mdTop;
  MeasureValue mdBottom;
  WellVerticalDepth tvdTop;
  WellVerticalDepth tvdBottom;

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public MeasureValue getMdTop() {
    return mdTop;
  }

  public void setMdTop(MeasureValue mdTop) {
    this.mdTop = mdTop;
  }

  public MeasureValue getMdBottom() {
    return mdBottom;
  }

  public void setMdBottom(MeasureValue mdBottom) {
    this.mdBottom = mdBottom;
  }

  public WellVerticalDepth getTvdTop() {
    return tvdTop;
  }

  public void setTvdTop(WellVerticalDepth tvdTop) {
    this.tvdTop = tvdTop;
  }

  public WellVerticalDepth getTvdBottom() {
    return tvdBottom;
  }

  public void setTvdBottom(WellVerticalDepth tvdBottom) {
    this.tvdBottom = tvdBottom;
  }
}
