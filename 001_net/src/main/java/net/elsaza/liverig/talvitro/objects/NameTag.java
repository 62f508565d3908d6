/*
 * Holds a name string and a numbering-scheme string. Both are stored as given, without validation,
 * and may be null.
 */
package net.elsaza.liverig.talvitro.objects;

public class NameTag {

  private String name;
  private String numberingScheme;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getNumberingScheme() {
    return numberingScheme;
  }

  public void setNumberingScheme(String numberingScheme) {
    this.numberingScheme = numberingScheme;
  }
}
