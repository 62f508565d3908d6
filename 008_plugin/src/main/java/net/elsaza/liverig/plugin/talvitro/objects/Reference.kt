/*
 * Immutable pair of a uidRef and a text value, both non-null and compared by value.
 */
package net.elsaza.liverig.plugin.talvitro.objects

data class Reference(
    val uidRef: String,
    val value: String
)
