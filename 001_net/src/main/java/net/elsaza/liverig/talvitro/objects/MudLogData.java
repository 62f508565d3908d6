/*
 * Parsed mud-log result. It pairs one header with a list of geology intervals, beside the raw text
 * and result fields inherited through ParsedData.
 */
package net.elsaza.liverig.talvitro.objects;

import java.util.List;

public class MudLogData extends ParsedData {
  private MudLogHeader header;
  private List<GeologyInterval> data;

  public MudLogHeader getHeader() {
    return header;
  }

  public void setHeader(MudLogHeader header) {
    this.header = header;
  }

  public List<GeologyInterval> getData() {
    return data;
  }

  public void setData(List<GeologyInterval> data) {
    this.data = data;
  }
}
