/*
 * Periodically copies data from the querier to a remote store through the SOAP client, one time
 * window per log or message query on each run. A fixed-delay task started during construction
 * looks up the configured logs and messages, turns each into a QueryConfig and keeps a State for
 * it. That State holds a cursor, the last timestamp seen on the previous run and an open
 * last-timestamp query. After a send or an empty result the cursor moves to the window end, so the
 * next run continues from there. close cancels the task and closes the stored queries.
 */
package net.elsaza.liverig.plugin.talvitro

import java.util.HashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import net.elsaza.liverig.plugin.rigs.RigRegistry
import net.elsaza.liverig.plugin.talvitro.config.LogQueryConfig
import net.elsaza.liverig.plugin.talvitro.config.QueryConfig

import org.slf4j.LoggerFactory

internal class TALVITROSenderQuerier(private val querier: TALVITROQuerier, private val config: TALVITROExtensionConfig, private val wellConfig: TALVITROExtensionConfig.WellConfig, executor: ScheduledExecutorService, private val client: TALVITROSoapClient, private val reporter: TALVITROSenderReporter?, private val rigRegistry: RigRegistry) : AutoCloseable {

    companion object {
        private val LOGGER = LoggerFactory.getLogger(TALVITROSenderQuerier::class.java)
    }

    /**
     * Per-query progress: cursor is where the next window starts, previous is the last timestamp
     * seen on the prior run, and query is the handle from queryLastTimestamp, kept so it is opened
     * once and closed in close.
     */
    class State {
        var cursor: Long? = null
        var previous: Long? = null
        var query: AutoCloseable? = null
        val last: AtomicReference<Double> = AtomicReference()
    }

    private val interval = config.sender_interval()
    private val delay = config.sender_delay()
    private val window = config.sender_window()

    /**
     * Keyed by QueryConfig, so its equals and hashCode decide which configs share a cursor;
     * entries are created on first use and never removed.
     */
    private val states: MutableMap<QueryConfig, State> = HashMap()

    private fun state(log: QueryConfig) = states.getOrPut(log) { State() }

    init {
        LOGGER.info("Starting query task for log {}", wellConfig.event_type())
    }

    fun getCursor(log: QueryConfig): Long? {
        return state(log).cursor
    }

    /**
     * A null cursor makes the next run start one interval before the end it computes.
     */
    fun setCursor(log: QueryConfig, value: Long?) {
        this.state(log).cursor = value
    }

    /**
     * Initializers run in declaration order and the task starts with zero initial delay, so states
     * and the timing fields must be set before this line; each run waits interval milliseconds
     * after the previous one ends.
     */
    private val future = executor.scheduleWithFixedDelay(::runQueries, 0, interval, TimeUnit.MILLISECONDS)

    override fun close() {
        LOGGER.info("Cancelling query task for log {}", wellConfig.event_type())
        // Interrupts a run in progress, then closes each stored query over a copy of the values; a
        // failing close is only logged, so the rest still close.
        future.cancel(true)
        for (state in states.values.toList()) {
            try {
                state.query?.close()
            } catch (e: Exception) {
                LOGGER.warn("Error closing last-timestamp query for {}", wellConfig.event_type(), e)
            }
            state.query = null
        }
    }

    private fun createRemoteLogs() {
    }

    private fun runQueries() {
        createRemoteLogs()
        LOGGER.debug("Running sender for {}", wellConfig.event_type())
        val logs = config.getLogs(wellConfig, rigRegistry)
        val messages = config.getMessages(wellConfig, rigRegistry)
        val trajectories = config.getTrajectorys(wellConfig, rigRegistry)

        if (logs == null || messages == null || trajectories == null) {
            LOGGER.debug("Event type {} not registered yet", wellConfig.event_type())
            return
        }

        for (log in logs) {
            val config = querier.logQueryConfig(log)
            runQuery(config)
        }

        for (msgs in messages) {
            val config = querier.messagesQueryConfig(msgs)
            runQuery(config)
        }
    }

    private fun runQuery(queryConfig: QueryConfig) {
        val state = state(queryConfig)

        try {
            // The last-timestamp query receives state.last, which is read below on this run and on
            // later runs.
            if (state.query == null) {
                state.query = querier.queryLastTimestamp(queryConfig, state.last)
            }

            val last = (state.last.get())?.toLong()
            // Without a last timestamp no window can be computed, so an empty update is reported
            // and the cursor is left as it is.
            if (last == null) {
                reporter?.reportLogUpdateEmpty(System.currentTimeMillis(), queryConfig, null, null)
                return
            }

            // With delay 2000, interval 1000, window 5000 and no cursor, last 10000 gives end 8000
            // and start 7000.
            var end = last - delay
            val start = state.cursor ?: (end - interval)

            // If the source has not advanced, end still moves one interval past start but never
            // beyond last + 1; with cursor 8000 and last still 10000, end = min(max(9000, 8000),
            // 10001) = 9000.
            if (last == state.previous) {
                end = (start + interval).coerceAtLeast(end).coerceAtMost(last + 1)
            }

            state.previous = last
            end = end.coerceAtLeast(start)

            // A window spans at most window milliseconds: with cursor 1000 and end 8000, start is
            // raised to 3000 and older data is never requested.
            var intervalStart = end - window
            intervalStart = start.coerceAtLeast(intervalStart)
            // Storing the start before querying means a failed send leaves the cursor here for the
            // next run to retry.
            state.cursor = intervalStart
            if(intervalStart > last){
                reporter?.reportLogUpdateEmpty(System.currentTimeMillis(), queryConfig, null, last)
                return
            }

            val query = querier.query(
                queryConfig.talvitroObject, queryConfig.uidWell,
                queryConfig.uidWellbore, (queryConfig as? LogQueryConfig)?.uid,
                intervalStart, end, queryConfig.indexType.toString(),
                true, true, queryConfig.apiVersion, queryConfig.returnElements
            )
            if (!query.isNullOrEmpty()) {
                val sendStart = System.currentTimeMillis()
                reporter?.reportLogUpdateStart(sendStart, queryConfig, intervalStart, end)
                try {
                    client.updateInStore(queryConfig.talvitroObject, query)
                } catch (ex: Exception) {
                    reporter?.reportLogUpdateError(sendStart, System.currentTimeMillis(), queryConfig,
                            intervalStart, end, ex)
                    // Rethrown so the outer catch logs it and the cursor does not move to end.
                    throw ex
                }
                reporter?.reportLogUpdateComplete(sendStart, System.currentTimeMillis(), queryConfig, intervalStart, end)
            } else {
                reporter?.reportLogUpdateEmpty(System.currentTimeMillis(), queryConfig, intervalStart, end)
            }

            state.cursor = end
        } catch (e: Exception) {
            // Swallowed because an exception escaping the task would stop all later scheduled
            // runs.
            LOGGER.error("Sender error for {}", wellConfig.event_type(), e)
        }
    }
}
