/*
 * Holds the latest alert count for each severity, their total, and how much each count changed
 * since an earlier snapshot. With no earlier snapshot, every change is zero.
 */
package net.elsaza.liverig.plugin.wells.reporting.entities.dto

import net.elsaza.liverig.plugin.wells.reporting.entities.settings.AlertData

data class AlertDataDTO(private val oldAlertData: AlertData?, private val newAlertData: AlertData) {

    /**
     * The total uses only the new snapshot, so it does not depend on whether an old snapshot was
     * given.
     */
    val totalAlerts = newAlertData.countInfo + newAlertData.countWarn + newAlertData.countError + newAlertData.countFatal

    val countInfo = newAlertData.countInfo
    val countWarn = newAlertData.countWarn
    val countError = newAlertData.countError
    val countFatal = newAlertData.countFatal

    val countInfoChange: Int
    val countWarnChange: Int
    val countErrorChange: Int
    val countFatalChange: Int

    init {
        // Each change is new minus old. For example, an old countWarn of 3 and a new one of 5
        // gives 2, and a drop gives a negative value.
        if (oldAlertData != null) {
            countInfoChange = newAlertData.countInfo - oldAlertData.countInfo
            countWarnChange = newAlertData.countWarn - oldAlertData.countWarn
            countErrorChange = newAlertData.countError - oldAlertData.countError
            countFatalChange = newAlertData.countFatal - oldAlertData.countFatal
        } else {
            countInfoChange = 0
            countWarnChange = 0
            countErrorChange = 0
            countFatalChange = 0
        }
    }
}
