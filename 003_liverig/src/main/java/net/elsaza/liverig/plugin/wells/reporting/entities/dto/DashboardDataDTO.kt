/*
 * Compares two dashboard snapshots and turns the dashboards found only in the new one, or only in
 * the old one, into name and link pairs under liveURL. Each list is capped at twelve entries, with
 * a count of the rest. Without an old snapshot, both lists stay null.
 */
package net.elsaza.liverig.plugin.wells.reporting.entities.dto

import java.util.stream.Collectors

import net.elsaza.liverig.plugin.wells.reporting.entities.settings.DashboardData

data class DashboardDataDTO(private val liveURL : String, private val oldDashboardData: DashboardData?, private val newDashboardData: DashboardData) {

    val totalDashboards = newDashboardData.data.size

    val newDashboards : Set<DashboardInfoDTO>?
    val newDashboardsRemaining: Int
    val oldDashboards : Set<DashboardInfoDTO>?
    val oldDashboardsRemaining: Int
    val hasPastData: Boolean

    init {
        if (oldDashboardData != null) {
            // The set difference depends on how DashboardInfo defines equality.
            val allNewDashboards = convertToDTO(newDashboardData.data - oldDashboardData.data)
            newDashboardsRemaining = calcRemaining(allNewDashboards.size)
            // The LinkedHashSet keeps the converted order, so limit(12) keeps the first twelve in
            // that order.
            newDashboards = allNewDashboards.stream().limit(12).collect(Collectors.toCollection { LinkedHashSet<DashboardInfoDTO>() })

            val allOldDashboards = convertToDTO(oldDashboardData.data - newDashboardData.data)
            oldDashboardsRemaining = calcRemaining(allOldDashboards.size)
            oldDashboards = allOldDashboards.stream().limit(12).collect(Collectors.toCollection { LinkedHashSet<DashboardInfoDTO>() })
        } else {
            newDashboards = null
            newDashboardsRemaining = 0
            oldDashboards = null
            oldDashboardsRemaining = 0
        }
        // This is true exactly when an old snapshot was given, because both lists are set
        // together.
        hasPastData = newDashboards != null || oldDashboards != null
    }

    data class DashboardInfoDTO(val url: String, val name: String)

    private fun convertToDTO(info: Set<DashboardData.DashboardInfo>): Set<DashboardInfoDTO> {
        /**
         * Entries that give equal id and name pairs collapse into one in the set.
         */
        return info.map{ DashboardInfoDTO("$liveURL/dashboard/${it.id}", it.name) }.stream().collect(Collectors.toCollection { LinkedHashSet<DashboardInfoDTO>() })
    }

    private fun calcRemaining(value: Int): Int {
        // For example, 15 dashboards leave 3 remaining and 8 leave 0.
        val calc = value - 12
        if (calc < 0) return 0
        return calc
    }

}
