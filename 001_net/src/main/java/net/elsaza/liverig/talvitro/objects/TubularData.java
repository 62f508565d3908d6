/*
 * Parsed tubular result. It pairs one assembly header with a list of components, beside the
 * inherited raw fields.
 */
package net.elsaza.liverig.talvitro.objects;

import java.util.List;

public class TubularData extends ParsedData {
  private TubularHeader header;
  private List<TubularComponent> data;

  public TubularHeader getHeader() {
    return header;
  }

  public void setHeader(TubularHeader header) {
    this.header = header;
  }

  public List<TubularComponent> getData() {
    return data;
  }

  public void setData(List<TubularComponent> data) {
    this.data = data;
  }
}
