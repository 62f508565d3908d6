/*
 * Pairs a numeric value of any Number subtype with its unit string.
 */
package net.elsaza.liverig.plugin.talvitro.objects

data class Measure(
    val uom: String,
    val value: Number
)
