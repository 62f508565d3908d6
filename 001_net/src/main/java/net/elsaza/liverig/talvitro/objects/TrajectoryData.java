/*
 * Parsed trajectory result. It pairs one header with a list of stations, on top of the inherited
 * raw fields.
 */
package net.elsaza.liverig.talvitro.objects;

import java.util.List;

public class TrajectoryData extends ParsedData {
  private TrajectoryHeader header;
  private List<TrajectoryStation> data;

  public TrajectoryHeader getHeader() {
    return header;
  }

  public void setHeader(TrajectoryHeader header) {
    this.header = header;
  }

  public List<TrajectoryStation> getData() {
    return data;
  }

  public void setData(List<TrajectoryStation> data) {
    this.data = data;
  }
}
