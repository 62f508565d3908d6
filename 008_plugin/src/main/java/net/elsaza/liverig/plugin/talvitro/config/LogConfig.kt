/*
 * Extends Config with log-specific settings: timestamp, depth and index mnemonics and units, the
 * curve set, a mnemonic renamer, and flags for extra data and raw output.
 */
package net.elsaza.liverig.plugin.talvitro.config

import java.util.function.Function

import net.elsaza.liverig.plugin.talvitro.DataType
import net.elsaza.liverig.plugin.talvitro.objects.LogCurveInfo

interface LogConfig : Config {
    val timestampMnemonic: String
    val depthMnemonic: String
    val depthUnit: String
    val indexMnemonic: String
    val indexUnit: String
    val indexDataType: String
    val curves: Map<String, LogCurveInfo>
    val dataType: DataType
    val includeExtra: Boolean
    val renamer: Function<String, String>
    val raw: Boolean
}
