/*
 * Supplies the event type, index type and filter from an ObjectConfig. makeQuery builds from them
 * a single query string, which subclasses may extend.
 */
package net.elsaza.liverig.plugin.talvitro.config

import net.elsaza.liverig.plugin.talvitro.DataType
import net.elsaza.liverig.plugin.talvitro.ObjectConfig
import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig
import net.elsaza.liverig.plugin.talvitro.queryable.Queryable
import net.elsaza.pipes.util.Escapes

abstract class ObjectQueryConfig(
    config: TALVITROExtensionConfig,
    protected val objectConfig: ObjectConfig,
    queryable: Queryable
) : QueryConfig(config, queryable) {
    override val eventType: String
        get() = objectConfig.eventType()

    override val indexType: TALVITROExtensionConfig.IndexType
        get() = objectConfig.indexType()

    /**
     * Builds the query from the escaped event type, an optional filter, the timestamp option and
     * the noasync flag. A limit follows when given, then the normalization step when dataType is
     * NORMALIZED, then config.query_extra. An empty filter, a null limit or a null extra is left
     * out entirely.
     */
    override fun makeQuery(limit: Int?): String {
        // Read once so that the .timestamp option and query_extra receive the same key.
        val timestamp = timestampKey


        val limitQuery = if (limit != null) " .limit:$limit" else null
        return StringBuilder()
            .append(Escapes.safeIdentifier(eventType))
            .append(if (objectConfig.filter().isEmpty()) "" else " ${objectConfig.filter()}")
            .append(" .timestamp:")
            .append(timestamp)
            .append(" .flags:noasync")
            .append(limitQuery ?: "")
            .append(if (DataType.NORMALIZED == objectConfig.dataType()) " => @set curve_extra(extra) as extra" else "")
            .append(config.query_extra(timestamp) ?: "")
            .toString()
    }
}
