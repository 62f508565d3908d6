/*
 * Builds the query text and the time-span clause used to read events for one queryable object.
 * Apart from wellbore and well, each property is a getter that reads the well, the wellbore or the
 * extension config on every access. makeQuery chooses the event type and the timestamp field.
 * makeSpan sends date-time indexes through clampedSpan, which bounds the window by a Period before
 * writing the text form; other indexes keep their bounds as given. Subclasses supply the object
 * kind, uid and name, and may override the key, the query and the span.
 */
package net.elsaza.liverig.plugin.talvitro.config

import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig
import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig.IndexType
import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig.TimestampMode
import net.elsaza.liverig.plugin.talvitro.queryable.Queryable
import net.elsaza.pipes.time.Clock
import net.elsaza.pipes.time.Period
import net.elsaza.pipes.util.Escapes
import kotlin.math.min

/**
 * Base for building a pipes query and time span for one TALVITRO object; wellbore and well are
 * resolved once at construction from the queryable.
 */
abstract class QueryConfig(
    protected val config: TALVITROExtensionConfig,
    protected val obj: Queryable
) : Config {

    /**
     * Kotlin initializes properties in declaration order, so wellbore must stay above well, which
     * reads it.
     */
    final override val wellbore: TALVITROExtensionConfig.Wellbore = obj.wellbore()
    final override val well: TALVITROExtensionConfig.Well = wellbore.well()

    override val uidWell: String get() = well.uid()
    override val uidWellbore: String get() = wellbore.uid()

    override abstract val talvitroObject: String
    override abstract val uid: String
    override abstract val name: String
    override val nameWell: String get() = well.name()
    override val nameWellbore: String get() = wellbore.name()

    override val eventType: String get() = well.event_type()
    override val indexType: IndexType get() = well.index_type()

    override val eventLimit: Int? get() = config.event_limit()

    /**
     * Depth indexes always use depth_value whatever the timestamp mode. For other index types the
     * inner when covers every TimestampMode constant.
     */
    open val timestampKey: String get() = when(indexType) {
        IndexType.MEASURED_DEPTH, IndexType.VERTICAL_DEPTH -> "depth_value"
        else -> when(config.timestamp_mode()){
            TimestampMode.SOURCE -> "index_timestamp"
            TimestampMode.ADJUSTED -> "adjusted_index_timestamp"
            TimestampMode.CAPTURE -> "capture_timestamp"
            TimestampMode.LIVE -> "timestamp"
        }
    }

    open val eventTimestampKey: String get() = timestampKey

    open fun makeQuery(limit: Int?): String {
        // The getter is read once, so .timestamp and query_extra get the same key even when a
        // subclass overrides it. A limit of 100 adds " .limit:100"; a null limit adds nothing.
        val timestampKey = timestampKey
        return "${Escapes.safeIdentifier(eventType)} " +
                ".timestamp:$timestampKey .flags:noasync" +
                "${limit?.let { " .limit:$it" } ?: ""}" +
                " => @set curve_extra(extra) as extra" +
                (config.query_extra(timestampKey) ?: "")
    }

    /**
     * toLong truncates toward zero, so 12.9 becomes 12.
     */
    open fun makeSpan(start: Double?, end: Double?, spanLimit: Period, clock: Clock): String =
        makeSpan(start?.toLong(), end?.toLong(), spanLimit, clock)

    /**
     * Only DATE_TIME indexes are clamped and read the clock; other types pass their bounds through
     * unchanged.
     */
    open fun makeSpan(start: Long?, end: Long?, spanLimit: Period, clock: Clock): String =
        if (indexType == IndexType.DATE_TIME) clampedSpan(start, end, spanLimit, clock) else makeSpan(start, end)

    // Keeps the span no longer than spanLimit; an open end falls back to the clock's current time.
    protected open fun clampedSpan(start: Long?, end: Long?, spanLimit: Period, clock: Clock): String {
        var realStart = 0L
        var realEnd = 0L

        if (start != null) {
            realStart = start
            // If spanLimit.add(1000) returns 1500, an end of 1200 gives 1000..1200 and an end of
            // 2000 gives 1000..1500.
            realEnd = spanLimit.add(realStart)

            if (end != null) {
                realEnd = min(realEnd, end)
            }
        } else {
            // The clock is read only when start is missing; a start with no end keeps the full
            // spanLimit window.
            realEnd = end ?: clock.now()
            realStart = spanLimit.sub(realEnd)
        }
        // Both values are non-null here, so this path always yields the "from ts … to ts …" form.
        return makeSpan(realStart, realEnd)
    }

    /**
     * When both bounds are null, the result is "since ts 0", which starts the span at zero.
     */
    protected open fun makeSpan(start: Long?, end: Long?): String =
        if (start != null && end != null)
            "from ts $start to ts $end"
        else if (start != null)
            "since ts $start"
        else if (end != null)
            "until ts $end"
        else
            "since ts 0"
}
