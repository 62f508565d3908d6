/*
 * Parsed wellbore-geometry result. It pairs one header with a list of sections, on top of the
 * inherited raw fields.
 */
package net.elsaza.liverig.talvitro.objects;

import java.util.List;

public class WellboreGeometryData extends ParsedData {
  private WellboreGeometryHeader header;
  private List<WellboreGeometrySection> data;

  public WellboreGeometryHeader getHeader() {
    return header;
  }

  public void setHeader(WellboreGeometryHeader header) {
    this.header = header;
  }

  public List<WellboreGeometrySection> getData() {
    return data;
  }

  public void setData(List<WellboreGeometrySection> data) {
    this.data = data;
  }
}
