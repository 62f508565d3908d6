/*
 * Identifier set shared by the headers: a uid and a name for the well, for the wellbore and for
 * the object itself. Each is a nullable string with plain accessors. No field is checked against
 * another, and without equals or hashCode, headers compare by identity.
 */
package net.elsaza.liverig.talvitro.objects;

public class UidName {
  private String uidWell;
  private String nameWell;
  private String uidWellbore;
  private String nameWellbore;
  private String uid;
  private String name;

  public String getUidWell() {
    return uidWell;
  }

  public void setUidWell(String uidWell) {
    this.uidWell = uidWell;
  }

  public String getNameWell() {
    return nameWell;
  }

  public void setNameWell(String nameWell) {
    this.nameWell = nameWell;
  }

  public String getUidWellbore() {
    return uidWellbore;
  }

  public void setUidWellbore(String uidWellbore) {
    this.uidWellbore = uidWellbore;
  }

  public String getNameWellbore() {
    return nameWellbore;
  }

  public void setNameWellbore(String nameWellbore) {
    this.nameWellbore = nameWellbore;
  }

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
