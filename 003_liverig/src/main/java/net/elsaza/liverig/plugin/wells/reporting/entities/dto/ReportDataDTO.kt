/*
 * Bundles the report date, live URL, and the well, user, dashboard and alert data into one value.
 */
package net.elsaza.liverig.plugin.wells.reporting.entities.dto

data class ReportDataDTO(
        val currentDate: String,
        val liveURL: String,
        val wellData: WellDataDTO,
        val userData: UserDataDTO,
        val dashboardData: DashboardDataDTO,
        val alertData: AlertDataDTO
)
