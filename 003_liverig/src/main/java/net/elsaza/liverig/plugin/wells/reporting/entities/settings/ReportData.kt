/*
 * Bundles the well, user, dashboard and alert sections with a creation time, and any of them may
 * be null.
 */
package net.elsaza.liverig.plugin.wells.reporting.entities.settings

data class ReportData(
  val wellData: WellData?,
  val userData: UserData?,
  val dashboardData: DashboardData?,
  val alertData: AlertData?,
  val creationDate: Long?
)
