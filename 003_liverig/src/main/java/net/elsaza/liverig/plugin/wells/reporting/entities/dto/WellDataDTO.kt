/*
 * Builds the well summary for a report from current well data and, when given, an earlier
 * snapshot. All figures are fixed in init: per-status counts and their total come from the new
 * data alone, while a prior snapshot adds per-status deltas and the wells that appeared or
 * disappeared, each linking to the well's page and capped at 12 entries with a count of the
 * overflow.
 */
package net.elsaza.liverig.plugin.wells.reporting.entities.dto

import java.util.stream.Collectors
import net.elsaza.liverig.plugin.wells.reporting.entities.settings.WellData

/**
 * Only the three constructor values take part in the generated equals, hashCode and toString.
 */
data class WellDataDTO(
    private val liveURL: String,
    private val oldWellData: WellData?,
    private val newWellData: WellData
) {

    val totalWells: Int
    val newWells: Set<WellInfoDTO>?
    val newWellsRemaining: Int

    val oldWells: Set<WellInfoDTO>?
    val oldWellsRemaining: Int

    val plannedWells: Int
    val plannedWellsChange: Int

    val activeWells: Int
    val activeWellsChange: Int

    val doneWells: Int
    val doneWellsChange: Int

    /**
     * Reflects whether oldWellData was non-null, as both lists stay null only without it.
     */
    val hasPastData: Boolean get() = (newWells != null || oldWells != null)

    data class WellInfoDTO(val url: String, val name: String)

    private fun convertToDTO(info: Set<WellData.WellInfo>): Set<WellInfoDTO> =
        info.map { WellInfoDTO("$liveURL/#/well/${it.id}", it.name) }.toSet()

    /**
     * Entries left over after the first 12: 20 appearing wells give 8, 4 give 0.
     */
    private fun calcRemaining(value: Int) =
        (value - 12).run { if (this < 0) 0 else this /** 12 = Max size**/ }

    init {
        // Sums the three status sizes rather than counting distinct wells.
        totalWells = newWellData.activeWells.size + newWellData.doneWells.size + newWellData.plannedWells.size
        plannedWells = newWellData.plannedWells.size
        activeWells = newWellData.activeWells.size
        doneWells = newWellData.doneWells.size

        if (oldWellData != null) {
            // A well that only changed status lies in both unions, so it is neither new nor
            // removed.
            val allNewWellsData = newWellData.plannedWells + newWellData.activeWells + newWellData.doneWells
            val allOldWellsData = oldWellData.plannedWells + oldWellData.activeWells + oldWellData.doneWells
            val allNewWells = convertToDTO(allNewWellsData - allOldWellsData)
            newWellsRemaining = calcRemaining(allNewWells.size)
            // The cap takes the first 12 in the converted set's order; the remaining count was
            // already taken from the uncapped size.
            newWells = allNewWells.stream().limit(12).collect(Collectors.toCollection { LinkedHashSet() })
            val allOldWells = convertToDTO(allOldWellsData - allNewWellsData)
            oldWellsRemaining = calcRemaining(allOldWells.size)
            oldWells = allOldWells.stream().limit(12).collect(Collectors.toCollection { LinkedHashSet() })

            // New minus old, so 3 planned now against 5 before gives -2.
            plannedWellsChange = newWellData.plannedWells.size - oldWellData.plannedWells.size
            activeWellsChange = newWellData.activeWells.size - oldWellData.activeWells.size
            doneWellsChange = newWellData.doneWells.size - oldWellData.doneWells.size
        } else {
            // With no earlier snapshot there is nothing to compare, so lists are null and all
            // deltas zero.
            newWells = null
            newWellsRemaining = 0
            oldWells = null
            oldWellsRemaining = 0

            plannedWellsChange = 0
            activeWellsChange = 0
            doneWellsChange = 0
        }
    }
}
