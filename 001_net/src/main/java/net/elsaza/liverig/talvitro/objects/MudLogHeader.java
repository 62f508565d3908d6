/*
 * Mud-log header that adds a depth index to the inherited well and wellbore identifiers.
 */
package net.elsaza.liverig.talvitro.objects;

public class MudLogHeader extends UidName {
  private LogDepthIndex depth;

  public LogDepthIndex getDepth() {
    return depth;
  }

  public void setDepth(LogDepthIndex depth) {
    this.depth = depth;
  }
}
