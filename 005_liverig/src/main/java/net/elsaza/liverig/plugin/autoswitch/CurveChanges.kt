/*
 * Pairs an old and a new CurveSourceOption with the mnemonic string they belong to.
 */
package net.elsaza.liverig.plugin.autoswitch

import net.elsaza.liverig.plugin.curves.CurveSource

data class CurveChanges(val oldOption: CurveSource.CurveSourceOption, val newOption: CurveSource.CurveSourceOption, val mnemonic: String)
