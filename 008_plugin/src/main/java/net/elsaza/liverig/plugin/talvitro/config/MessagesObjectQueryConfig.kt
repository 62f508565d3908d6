/*
 * Configures message queries from an ObjectConfig, with identity given by uidWell, uidWellbore and
 * uidPrefix. uid and name stay empty. The index type of messages.objectConfig() selects both the
 * timestamp key and whether makeQuery appends a step that copies the md value into that key. The
 * span ignores its bounds.
 */
package net.elsaza.liverig.plugin.talvitro.config

import java.util.Objects

import net.elsaza.liverig.plugin.talvitro.ObjectConfig
import net.elsaza.liverig.plugin.talvitro.UidType
import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig
import net.elsaza.liverig.plugin.talvitro.queryable.Messages

open class MessagesObjectQueryConfig(
    talvitroExtensionConfig: TALVITROExtensionConfig,
    objectConfig: ObjectConfig,
    messages: Messages
) : ObjectQueryConfig(talvitroExtensionConfig, objectConfig, messages), MessageConfig {


    /**
     * Read once from the constructor's objectConfig, replacing the EVENT default from
     * MessageConfig.
     */
    override val uidType: UidType = objectConfig.uidType()

    protected val messages: Messages
        get() {
            return this.obj as Messages
        }

    override val talvitroObject: String
        get() = "message"

    override val uid: String
        get() = ""

    override val name: String
        get() = ""

    override val uidPrefix: String
        get() = messages.uidPrefix()

    /**
     * Non-DATE_TIME index types use "md.value", a field that makeQuery fills in itself.
     */
    override val timestampKey: String
        get() = if (TALVITROExtensionConfig.IndexType.DATE_TIME == messages.objectConfig().indexType()) {
            "liverig__timestamp"
        } else {
            "md.value"
        }

    override fun makeQuery(limit: Int?): String {
        return if (TALVITROExtensionConfig.IndexType.DATE_TIME == messages.objectConfig().indexType()) {
            super.makeQuery(limit)
        } else {
            super.makeQuery(limit) + " => @set md->value# as {${timestampKey}}"
        }
    }

    /**
     * Both bounds are ignored, so every query starts from timestamp 0.
     */
    override fun makeSpan(start: Long?, end: Long?): String {
        return "since ts 0"
    }

    /**
     * uidPrefix stands in for the empty uid when deciding whether two configs are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MessagesObjectQueryConfig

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
