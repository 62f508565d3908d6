/*
 * Tubular header that adds typeTubularAssy, valveFloat, sourceNuclear and diaHoleAssy to the
 * inherited well and wellbore identifiers. Each is set and read directly.
 */
package net.elsaza.liverig.talvitro.objects;

public class TubularHeader extends UidName{
  private String typeTubularAssy;
  /**
   * valveFloat and sourceNuclear are plain strings, not booleans. A flag-like value must be
   * compared as text, for example against "true", and null means unset.
   */
  private String valveFloat;
  private String sourceNuclear;
  private MeasureValue diaHoleAssy;

  public String getTypeTubularAssy() {
    return typeTubularAssy;
  }

  public void setTypeTubularAssy(String typeTubularAssy) {
    this.typeTubularAssy = typeTubularAssy;
  }

  public String getValveFloat() {
    return valveFloat;
  }

  public void setValveFloat(String valveFloat) {
    this.valveFloat = valveFloat;
  }

  public String getSourceNuclear() {
    return sourceNuclear;
  }

  public void setSourceNuclear(String sourceNuclear) {
    this.sourceNuclear = sourceNuclear;
  }

  public MeasureValue getDiaHoleAssy() {
    return diaHoleAssy;
  }

  public void setDiaHoleAssy(MeasureValue diaHoleAssy) {
    this.diaHoleAssy = diaHoleAssy;
  }
}
