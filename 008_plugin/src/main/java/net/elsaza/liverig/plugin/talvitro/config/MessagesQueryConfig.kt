/*
 * Configures message queries without an ObjectConfig. uid and name are empty, and uidType keeps
 * the EVENT default. Identity comes from uidWell, uidWellbore and uidPrefix. toString prints
 * "MessagesConfig", the same text as MessagesObjectQueryConfig. The javaClass check in equals
 * still keeps instances of the two classes from ever comparing equal.
 */
package net.elsaza.liverig.plugin.talvitro.config

import java.util.Objects

import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig
import net.elsaza.liverig.plugin.talvitro.queryable.Messages

open class MessagesQueryConfig(
    config: TALVITROExtensionConfig,
    messages: Messages
) : QueryConfig(config, messages), MessageConfig {

    protected val messages: Messages
        get() = this.obj as Messages

    override val talvitroObject: String
        get() = "message"

    override val uid: String
        get() = ""

    override val name: String
        get() = ""

    override val uidPrefix: String
        get() = messages.uidPrefix()

    /**
     * Requires the exact same runtime class before comparing the well, wellbore and prefix.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MessagesQueryConfig

        if (uidWell != other.uidWell) return false
        if (uidWellbore != other.uidWellbore) return false
        if (uidPrefix != other.uidPrefix) return false

        return true
    }

    override fun hashCode(): Int {
        return Objects.hash(uidWell, uidWellbore, uidPrefix)
    }

    override fun toString(): String {
        return "MessagesConfig(uidWell=$uidWell, uidWellbore=$uidWellbore, uidPrefix=$uidPrefix)"
    }
}
