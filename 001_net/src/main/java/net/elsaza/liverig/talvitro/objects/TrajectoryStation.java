/*
 * One trajectory station, identified by uid. Its measured depth is held as a nullable Double.
 */
package net.elsaza.liverig.talvitro.objects;

public class TrajectoryStation {
  private String uid;
  /**
   * The depth value, its unit and its datum are three separate fields. Setting one never changes
   * the others, so a caller must keep them consistent.
   */
  private Double md;
  private String mdUom;
  private String mdDatum;

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public Double getMd() {
    return md;
  }

  public void setMd(Double md) {
    this.md = md;
  }

  public String getMdUom() {
    return mdUom;
  }

  public void setMdUom(String mdUom) {
    this.mdUom = mdUom;
  }

  public String getMdDatum() {
    return mdDatum;
  }

  public void setMdDatum(String mdDatum) {
    this.mdDatum = mdDatum;
  }
}
