/*
 * Adapts the query setup to trajectory objects, which are keyed by measured depth instead of time.
 * The uid and name come from the Trajectory. makeQuery adds a step that copies the md value into
 * the key field, and the span always starts at 0. Equality and hashing use only the well, wellbore
 * and trajectory uids.
 */
package net.elsaza.liverig.plugin.talvitro.config

import java.util.Objects

import net.elsaza.liverig.plugin.talvitro.ObjectConfig
import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig
import net.elsaza.liverig.plugin.talvitro.queryable.Trajectory

open class TrajectoryConfig(
    talvitroExtensionConfig: TALVITROExtensionConfig,
    config: ObjectConfig,
    queryable: Trajectory
) : ObjectQueryConfig(talvitroExtensionConfig, config, queryable) {

    /**
     * The base class holds obj as a Queryable, so it is cast back to reach the trajectory
     * accessors.
     */
    protected val trajectory get() = obj as Trajectory

    override val talvitroObject: String get() = "trajectory"
    override val uid: String get() = trajectory.uid()
    override val name: String get() = trajectory.name()
    /**
     * This ignores index type and timestamp mode. Because eventTimestampKey and the base makeQuery
     * read this getter, they also use md.value.
     */
    override val timestampKey get() = "md.value"

    override fun makeQuery(limit: Int?): String =
        super.makeQuery(limit) + " => @set md->value# as {$timestampKey}"

    /**
     * clampedSpan also ends in this overload, so every makeSpan call returns "since ts 0" whatever
     * the bounds.
     */
    override fun makeSpan(start: Long?, end: Long?) = "since ts 0"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TrajectoryConfig

        // These are the same three fields that hashCode uses, so equal configs always hash alike.
        if (uidWell != other.uidWell) return false
        if (uidWellbore != other.uidWellbore) return false
        if (uid != other.uid) return false

        return true
    }

    override fun hashCode(): Int {
        return Objects.hash(uidWell, uidWellbore, uid)
    }

    override fun toString(): String {
        return "TrajectoryConfig(uidWell=$uidWell, uidWellbore=$uidWellbore, uid=$uid)"
    }
}
