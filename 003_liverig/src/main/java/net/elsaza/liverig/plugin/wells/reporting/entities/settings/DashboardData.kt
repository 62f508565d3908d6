/*
 * Wraps a set of dashboards, each an id and name pair.
 */
package net.elsaza.liverig.plugin.wells.reporting.entities.settings

data class DashboardData(
  val data: Set<DashboardInfo>
) {
  /**
   * Set membership compares both id and name, so one id can appear twice under different names.
   */
  data class DashboardInfo(
    val id: String,
    val name: String
  )
}
