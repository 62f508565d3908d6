/*
 * Builds the query strings that the collector monitoring feature runs. They cover offline
 * detection, latest raw events, server events, latency, sent-byte rates per collector and per
 * source, and average channel counts. Each method returns a fresh string, and most of them chain
 * pipeline stages joined by "=>".
 */
package net.elsaza.liverig.plugin.collectors;

import java.util.concurrent.TimeUnit;

import com.google.common.base.Strings;

class CollectorExpressions {
	/**
	 * Converted with TimeUnit, 2 minutes becomes 120000 ms, the gap in the offline query.
	 */
	static final int COLLECTOR_OFFLINE_IF_MINUTES_WITHOUT_HEARTBEAT = 2;
    static String statusOfflineQuery() {
        return " internal  \n" +
                "=> @filter liverig__metadata->realtime:boolean  \n" +
                "=> timestamp() - last(timestamp#) > " + TimeUnit.MINUTES.toMillis(COLLECTOR_OFFLINE_IF_MINUTES_WITHOUT_HEARTBEAT) + " ? 'OFFLINE', 'ONLINE' as status, 'status' as __type by liverig__metadata->instance over all every minute  \n" +
                "=> @onchange status by instance expiry null  \n" +
                "=> @filter status == 'OFFLINE' ";
    }

    /**
     * Selects internal events whose metadata realtime flag is true.
     */
    static String internalQuery() {
        return "internal liverig__metadata->realtime:true ";
    }

    static String assetFilterRawQuery(String assetFilter) {
        // A null or empty filter returns null rather than a query, so callers must handle a null
        // result.
        if (Strings.isNullOrEmpty(assetFilter)) return null;
        // The shared tail begins with a space and a newline, so the filter text can be joined to
        // it directly.
        return assetFilter + rawQuery();
    }

    static String collectorRawQuery() {
        return "raw_* " + rawQuery();
    }

    /**
     * The shared tail keeps, every 10 seconds, the last index timestamp, timestamp and metadata
     * for each instance and source name pair.
     */
    private static String rawQuery() {
        return " \n" +
                "=> expand last((liverig__index__timestamp as liverig__index__timestamp, timestamp# as timestamp, liverig__metadata:object as liverig__metadata))" +
                "       by liverig__metadata->instance, liverig__metadata->source_name every 10 seconds ";
    }

    /**
     * Server events, excluding connected, disconnected and the two login-failure event kinds.
     */
    static String serverReportQuery() {
    	return "liverig_server_event -event:disconnected -event:connected -event:unknown_username -event:wrong_password ";
    }

    /**
     * Only the server events for connections.
     */
    static String serverReportConnectedQuery() {
    	return "liverig_server_event event:connected ";
    }

    /**
     * The average of local minus remote metadata timestamps is taken per instance.
     */
    static String latencyCollectorQuery() {
        //the cron fires at second 15 of every minute, averaging the latency over the last 15 minutes
        return "raw* liverig__metadata->realtime:true  \n" +
                " => avg(liverig__metadata->localTimestamp# - liverig__metadata->remoteTimestamp#):max(0) as latency by liverig__metadata->instance  \n" +
                " expiry 15 minutes over last 15 minutes every cron('15 * * * * *')";
    }

    /**
     * Example: with tdiff 60000 ms and a control delta of 6000 bytes, the rate is 6000 / 60000 *
     * 1000 = 100 bytes per second. The compression rate falls back to 1 when the compressed delta
     * is 0.
     */
    static String sentBytesRateCollectorQuery() {
        return "internal liverig__metadata->realtime:true  \n" +
	            //fixate only the fields that we will use from each payload
                " => liverig__metadata->capture_timestamp# as capture_timestamp, sentBytesControl# as control, sentBytesRealtime# as realtime, sentBytesResent# as resent, sentBytesCompressed# as compressed, sentBytesUncompressed# as uncompressed, liverig__metadata->instance as instance  \n" +
	            //compute the difference between current and previous values
                " => capture_timestamp# - capture_timestamp#prev as tdiff, control# - control#prev as cdiff, realtime# - realtime#prev as rtdiff, resent# - resent#prev as rsdiff, compressed# - compressed#prev as compressed, uncompressed# - uncompressed#prev as uncompressed by instance expiry 10 minutes every cron('45 * * * * *')  \n" +
	            //make sure deltas are valid
                " => @filter tdiff# > 0 and cdiff# >= 0 and rtdiff# >= 0 and rsdiff#>=0  \n" +
                //compute / tdiff# * 1000 to get rate by second, compute uncompressed / compressed to get compression rate
                " => (cdiff# / tdiff# * 1000) as sentBytesControlBySecond, (rtdiff# / tdiff# * 1000) as sentBytesRealtimeBySecond, (rsdiff# / tdiff# * 1000) as sentBytesResentBySecond, (compressed# > 0 ? (uncompressed#/compressed#) , 1) as compressionRate, instance  \n" +
                " => @filter sentBytesControlBySecond != null or sentBytesRealtimeBySecond != null or sentBytesResentBySecond != null ";
    }

    /**
     * Splits each event's perSourceCounters map into one row per source, so deltas and rates are
     * kept per instance and source. Negative counter deltas are clamped to 0. Example: 30000 ms
     * and 1500 realtime events give 50 events per second.
     */
    static String sentBytesRateSourceQuery() {
    	return "internal liverig__metadata->realtime:true  \n" +
                " => @for expand perSourceCounters:map:itermap:seq() |> (key as source_name, value), liverig__metadata->instance as instance, liverig__metadata->capture_timestamp# as capture_timestamp  \n" +
                " => value:get('realtimeBytes') as realtimeBytes, value:get('realtimeEvents') as realtimeEvents, value:get('resentBytes') as resentBytes, value:get('resentEvents') as resentEvents, source_name, instance, capture_timestamp  \n" +
                " => capture_timestamp# - capture_timestamp#prev as tdiff, max(0,realtimeBytes# - realtimeBytes#prev) as realtimeBytes," +
                "max(0,realtimeEvents# - realtimeEvents#prev) as realtimeEvents, max(0,resentBytes# - resentBytes#prev) as resentBytes, max(0,resentEvents# - resentEvents#prev) as resentEvents by instance, source_name expiry 10 minutes every cron('45 * * * * *')  \n" +
                " => @filter tdiff# > 0 \n" +
                " => (realtimeBytes# / tdiff# * 1000) as realtimeBytes, (realtimeEvents# / tdiff# * 1000) as realtimeEvents," +
                "(resentBytes# / tdiff# * 1000) as resentBytes, (resentEvents# / tdiff# * 1000) as resentEvents, instance, source_name ";
    }

    /**
     * Each second, this counts the fields of each event whose key contains neither "__" nor
     * "timestamp" and sums them per instance and source. That count is then averaged every 5
     * minutes.
     */
    static String averageChannelsBySource() {
        return "raw_* liverig__metadata->realtime:true  \n" +
                " => * as event, liverig__metadata->source_name as source_name, liverig__metadata->instance as instance, liverig__metadata->rig_name as rig_name  \n" +
                " =>  sum(event:itermap |> @filter(not key$:contains('__') and not key$:contains('timestamp')) |> count()) as total_channels, instance, source_name, rig_name by instance, source_name every second  \n" +
                " => avg(total_channels) as avg, instance, source_name,rig_name by instance, source_name every 5 minutes";
    }

}
