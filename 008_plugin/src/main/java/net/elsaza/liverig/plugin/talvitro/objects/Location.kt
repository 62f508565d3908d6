/*
 * Immutable position record holding a reference and two coordinate pairs as measures, all
 * nullable.
 */
package net.elsaza.liverig.plugin.talvitro.objects

data class Location(
    val uid: String?,
    val wellCRS: Reference?,
    val latitude: Measure?,
    val longitude: Measure?,
    val easting: Measure?,
    val northing: Measure?,
)
