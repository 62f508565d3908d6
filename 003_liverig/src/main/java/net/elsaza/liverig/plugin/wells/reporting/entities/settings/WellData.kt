/*
 * Sorts wells into planned, active and done sets; nothing here stops one well appearing in more
 * than one set.
 */
package net.elsaza.liverig.plugin.wells.reporting.entities.settings

data class WellData(
  val plannedWells: Set<WellInfo>,
  val activeWells: Set<WellInfo>,
  val doneWells: Set<WellInfo>
) {
  data class WellInfo(
    val id: String,
    val name: String
  )
}
