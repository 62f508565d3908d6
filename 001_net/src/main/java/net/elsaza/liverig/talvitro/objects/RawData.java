/*
 * Carries unparsed text together with a Short result code and a supplementary message. Each
 * constructor sets the fields it takes and leaves the others null.
 */
package net.elsaza.liverig.talvitro.objects;

import java.util.Objects;

public class RawData {
  private Short rawResult;
  private String raw;
  private String rawSuppMsg;

  public RawData() {
  }

  public RawData(String raw) {
    this.raw = raw;
  }

  public RawData(Short rawResult, String raw) {
    this.rawResult = rawResult;
    this.raw = raw;
  }

  public RawData(Short rawResult, String raw, String rawSuppMsg) {
    this.rawResult = rawResult;
    this.raw = raw;
    this.rawSuppMsg = rawSuppMsg;
  }

  /**
   * Copies all three fields from the argument, overwriting this object's values even with nulls. A
   * null argument throws NullPointerException.
   */
  public void setRawData(RawData rawData) {
    this.setRawResult(rawData.getRawResult());
    this.setRaw(rawData.getRaw());
    this.setRawSuppMsg(rawData.getRawSuppMsg());
  }

  public Short getRawResult() {
    return rawResult;
  }

  public void setRawResult(Short rawResult) {
    this.rawResult = rawResult;
  }

  public String getRaw() {
    return raw;
  }

  public void setRaw(String raw) {
    this.raw = raw;
  }

  public String getRawSuppMsg() {
    return rawSuppMsg;
  }

  public void setRawSuppMsg(String rawSuppMsg) {
    this.rawSuppMsg = rawSuppMsg;
  }

  /**
   * Requires the exact same class and compares only these three fields. Subclasses shown here add
   * a header and data but do not override equals, so two MudLogData objects with equal raw fields
   * compare equal whatever their headers hold.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RawData rawData = (RawData) o;
    return Objects.equals(rawResult, rawData.rawResult) &&
        Objects.equals(raw, rawData.raw) &&
        Objects.equals(rawSuppMsg, rawData.rawSuppMsg);
  }

  @Override
  public int hashCode() {
    return Objects.hash(rawResult, raw, rawSuppMsg);
  }
}
