/*
 * Summarizes a user snapshot for a report, optionally against an earlier one. Init fixes every
 * figure once: counts come from the new data alone, and when old data is given, set differences
 * give the users who joined and who left, turned into admin links, capped at 12 each, with a count
 * of the rest.
 */
package net.elsaza.liverig.plugin.wells.reporting.entities.dto

import java.util.stream.Collectors
import net.elsaza.liverig.plugin.wells.reporting.entities.settings.UserData

/**
 * As a data class, equals and hashCode use only the three constructor values, not the figures
 * derived in init.
 */
data class UserDataDTO(
    private val liveURL: String,
    private val oldUserData: UserData?,
    private val newUserData: UserData
) {

    val totalUsers: Int
    val newUsers: Set<UserInfoDTO>?
    val newUsersRemaining: Int

    val oldUsers: Set<UserInfoDTO>?
    val oldUsersRemaining: Int

    val activeUsers: Int
    val activeUsersChange: Int

    val inactiveUsers: Int
    val inactiveUsersChange: Int

    /**
     * True only when oldUserData was given, since only the else branch leaves both lists null.
     */
    val hasPastData: Boolean get() = (newUsers != null || oldUsers != null)

    data class UserInfoDTO(val url: String, val name: String)

    private fun convertToDTO(info: Set<UserData.UserInfo>): Set<UserInfoDTO> =
        info.map { UserInfoDTO("$liveURL/admin#user/${it.id}", it.name) }.toSet()

    /**
     * Counts the entries beyond the 12 shown, never below zero: 15 gives 3, 7 gives 0.
     */
    private fun calcRemaining(value: Int) =
        (value - 12).run { if (this < 0) 0 else this /** 12 = Max size**/ }

    init {
        totalUsers = newUserData.activeUsers.size + newUserData.inactiveUsers.size
        activeUsers = newUserData.activeUsers.size
        inactiveUsers = newUserData.inactiveUsers.size

        if (oldUserData != null) {
            // Merging active and inactive means a user who only moved between them is in both
            // unions and so is neither new nor gone; the minus relies on UserInfo equality.
            val allNewUserData = newUserData.inactiveUsers + newUserData.activeUsers
            val allOldUserData = oldUserData.inactiveUsers + oldUserData.activeUsers
            val allNewUsers = convertToDTO(allNewUserData - allOldUserData)
            // Keeps the first 12 in the converted set's order, while the remaining count uses the
            // full size.
            newUsers = allNewUsers.stream().limit(12).collect(Collectors.toCollection { LinkedHashSet() })
            newUsersRemaining = calcRemaining(allNewUsers.size)
            val allOldUsers = convertToDTO(allOldUserData - allNewUserData)
            oldUsers = allOldUsers.stream().limit(12).collect(Collectors.toCollection { LinkedHashSet() })
            oldUsersRemaining = calcRemaining(allOldUsers.size)

            // Negative when the group shrank: 5 active now against 8 before gives -3.
            activeUsersChange = newUserData.activeUsers.size - oldUserData.activeUsers.size
            inactiveUsersChange = newUserData.inactiveUsers.size - oldUserData.inactiveUsers.size
        } else {
            newUsers = null
            newUsersRemaining = 0
            oldUsers = null
            oldUsersRemaining = 0

            activeUsersChange = 0
            inactiveUsersChange = 0
        }
    }

}
