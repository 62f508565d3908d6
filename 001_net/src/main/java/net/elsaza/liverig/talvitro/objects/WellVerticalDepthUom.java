/*
 * Fixed set of depth units, each bound to its exact text form. fromValue maps that text back to a
 * constant.
 */
package net.elsaza.liverig.talvitro.objects;

public enum WellVerticalDepthUom {


  M("m"),
  FT("ft"),
  FT_US("ftUS"),
  FT_BR_65("ftBr(65)");
  private final String value;

  WellVerticalDepthUom(String v) {
    value = v;
  }

  public String value() {
    return value;
  }

  /**
   * Linear search using case-sensitive exact matching, so "M" or " m" throws
   * IllegalArgumentException. A null argument also throws, because equals(null) is false for every
   * constant.
   */
  public static WellVerticalDepthUom fromValue(String v) {
    for (WellVerticalDepthUom c : WellVerticalDepthUom.values()) {
      if (c.value.equals(v)) {
        return c;
      }
    }
    throw new IllegalArgumentException(v);
  }

}
