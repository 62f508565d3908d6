/*
 * Describes one curve by mnemonic and unit; @JvmOverloads lets Java callers omit the last two
 * arguments, which default to null and "double".
 */
package net.elsaza.liverig.plugin.talvitro.objects

data class LogCurveInfo @JvmOverloads constructor(
    val mnemonic: String,
    val unit: String,
    val curveDescription: String? = null,
    val typeLogData: String = "double"
)
