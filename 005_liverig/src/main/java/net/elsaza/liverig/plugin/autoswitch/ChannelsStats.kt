/*
 * Mutable pair of a last timestamp and an off flag; Java callers read the flag through isOff().
 */
package net.elsaza.liverig.plugin.autoswitch

data class ChannelsStats(var lastTimestamp: Long, @get:JvmName("isOff") var off: Boolean)
