/*
 * Splits users into active and inactive sets of id and name pairs.
 */
package net.elsaza.liverig.plugin.wells.reporting.entities.settings

data class UserData(
  val activeUsers: Set<UserInfo>,
  val inactiveUsers: Set<UserInfo>
) {
  data class UserInfo(
    val id: String,
    val name: String
  )
}
