/*
 * Adds a uid prefix to Config, with the uid type defaulting to EVENT.
 */
package net.elsaza.liverig.plugin.talvitro.config

import net.elsaza.liverig.plugin.talvitro.UidType

interface MessageConfig : Config {
    val uidPrefix: String

    val uidType: UidType
        get() = UidType.EVENT
}
