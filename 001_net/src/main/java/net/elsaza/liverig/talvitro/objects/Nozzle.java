/*
 * One nozzle entry: a string index, a type string and two MeasureValue quantities. Each accessor
 * reads or writes its field directly.
 */
package net.elsaza.liverig.talvitro.objects;

public class Nozzle {
  /**
   * The index is text, not a number, so comparing two indexes compares strings: "10" sorts before
   * "2".
   */
  private String index;
  private MeasureValue diaNozzle;
  private String typeNozzle;
  private MeasureValue len;

  public String getIndex() {
    return index;
  }

  public void setIndex(String index) {
    this.index = index;
  }

  public MeasureValue getDiaNozzle() {
    return diaNozzle;
  }

  public void setDiaNozzle(MeasureValue diaNozzle) {
    this.diaNozzle = diaNozzle;
  }

  public String getTypeNozzle() {
    return typeNozzle;
  }

  public void setTypeNozzle(String typeNozzle) {
    this.typeNozzle = typeNozzle;
  }

  public MeasureValue getLen() {
    return len;
  }

  public void setLen(MeasureValue len) {
    this.len = len;
  }
}
