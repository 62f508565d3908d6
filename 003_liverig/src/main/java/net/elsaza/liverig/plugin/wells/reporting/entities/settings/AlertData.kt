/*
 * Holds four alert counts, one per level: info, warn, error and fatal.
 */
package net.elsaza.liverig.plugin.wells.reporting.entities.settings

data class AlertData(
  val countInfo: Int,
  val countWarn: Int,
  val countError: Int,
  val countFatal: Int
)
