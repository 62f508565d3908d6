/*
 * Holds two Long timestamps as an immutable value with data-class equality.
 */
package net.elsaza.liverig.plugin.autoswitch

data class AutoSwitchStatus(val timestamp: Long, val adjustedIndexTimestamp: Long) {
    /**
     * Truncates each Double toward zero, and null becomes 0; for example 12.9 gives 12.
     */
    constructor(timestamp: Double?, adjustedIndexTimestamp: Double?) : this(timestamp?.toLong() ?: 0,
            adjustedIndexTimestamp?.toLong() ?: 0)
}
