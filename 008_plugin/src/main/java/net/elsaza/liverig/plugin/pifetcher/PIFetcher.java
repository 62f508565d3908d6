/*
 * Polls the recorded values of one stream and hands each value to an ItemProcessor. Each run sends
 * one asynchronous request for values after the newest timestamp seen so far, then reschedules
 * itself on the shared executor: after fetch_interval on success, or after retry_interval on
 * failure. Each item's timestamp key is replaced by a numeric pi_timestamp, which also moves the
 * start of the next request forward. SendToLive is a processor that publishes items as live
 * events, adding point fields and a unit. When a normalization qualifier is set, it also emits a
 * normalized event checked against a standard curve's unit, range and precision.
 */
package net.elsaza.liverig.plugin.pifetcher;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.DatatypeConverter;

import net.elsaza.live.EventLobby;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.liverig.plugin.curves.Curve;
import net.elsaza.liverig.plugin.curves.StandardCurves;
import net.elsaza.liverig.units.UnitConverter;
import net.elsaza.pipes.time.Clock;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Escapes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PIFetcher implements Runnable {
    /**
     * Key under which each item's parsed timestamp is stored, in epoch milliseconds.
     */
    public static final String PI_TIMESTAMP = "pi_timestamp";
    private final PIWebApiClient client;
    private final String webid;
    private final ScheduledExecutorService executor;
    private final ItemProcessor itemProcessor;
    private final long fetch_interval;
    private final long retry_interval;
    /**
     * Newest timestamp processed so far, in epoch milliseconds. It starts at the clock time at
     * construction, so earlier values are not requested.
     */
    private long last;

    PIFetcher(
            PIWebApiClient client,
            String webid,
            ScheduledExecutorService executor,
            ItemProcessor itemProcessor,
            long fetch_interval,
            long retry_interval,
            Clock clock) {
        this.client = client;
        this.webid = webid;
        this.executor = executor;
        this.itemProcessor = itemProcessor;
        this.fetch_interval = fetch_interval;
        this.retry_interval = retry_interval;
        this.last = clock.now();
    }

    String getWebId() {
        return webid;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void run() {
        // The callbacks run on whichever thread completes the future. On success, the finally
        // block reschedules even if processing an item throws.
        Futures.addCallback(getRecorded(), new FutureCallback<Map<?, ?>>() {
            @Override
            public void onSuccess(Map<?, ?> result) {
                try {
                    Object items = result.get("Items");
                    // A response without an Items list is ignored but still counts as a success
                    // for scheduling.
                    if (items instanceof List) process((List<?>) items);
                } finally {
                    schedule(fetch_interval);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // The failure goes to the processor first, then the next attempt is scheduled
                // after retry_interval.
                itemProcessor.processFailure(throwable);
                schedule(retry_interval);
            }
        }, MoreExecutors.directExecutor());
    }

    private ListenableFuture<Map<?, ?>> getRecorded() {
        // Starts one millisecond after last, so the newest value already processed is not fetched
        // again. selectedFields limits the response to Items.
        return client.get(
                "streams/" + webid + "/recorded",
                ImmutableMap.of("startTime", printDateTime(last + 1), "selectedFields", "Items"));
    }

    private void schedule(long interval) {
        // Reschedules this same instance, so last carries over from one poll to the next.
        executor.schedule(this, interval, TimeUnit.MILLISECONDS);
    }

    private void process(List<?> items) {
        for (Object item : items) {
            // Non-map entries are skipped. Each map is filtered and processed in response order.
            if (item instanceof Map) process(filterItem((Map<?, ?>) item));
        }
    }

    /**
     * Copies string-keyed entries in order and replaces a key equal to "timestamp" in any case
     * with pi_timestamp in epoch millis. A timestamp that is not a string, or does not parse as an
     * xsd dateTime, is dropped but the rest of the item is kept. For example, {"Timestamp": "bad",
     * "Value": 5} becomes {"Value": 5}.
     */
    private static Map<String, Object> filterItem(Map<?, ?> item) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Map.Entry<?, ?> entry : item.entrySet()) {
            if (!(entry.getKey() instanceof String)) continue;
            String key = (String) entry.getKey();
            if ("timestamp".equals(key.toLowerCase(Locale.ROOT))) {
                if (!(entry.getValue() instanceof String)) continue;
                String value = (String) entry.getValue();
                try {
                    result.put(PI_TIMESTAMP, DatatypeConverter.parseDateTime(value).getTimeInMillis());
                } catch (IllegalArgumentException e) {
                    continue;
                }
            } else {
                result.put(key, entry.getValue());
            }
        }
        return result;
    }

    private void process(Map<String, Object> item) {
        // The processor sees the item before last advances, and it may add fields to the same map.
        itemProcessor.process(item);
        updateTimestamp(item.get(PI_TIMESTAMP));
    }

    private void updateTimestamp(Object value) {
        // Items without a parsed timestamp leave last unchanged. last only moves forward, so an
        // older item cannot rewind it.
        if (!(value instanceof Long)) return;
        long timestamp = (Long) value;
        if (last < timestamp) last = timestamp;
    }

    private static String printDateTime(long timestamp) {
        // A GMT calendar makes the start time print in UTC regardless of the JVM's default zone.
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ROOT);
        calendar.setTimeInMillis(timestamp);
        return DatatypeConverter.printDateTime(calendar);
    }

    /**
     * Transforms a pull by the {@link PIFetcher} in a live event.
     * It will send the pulled item as a raw live event. If the normalization is also enabled,
     * it will compute and send the normalized live event.
     */
    static class SendToLive implements ItemProcessor, ItemNormalizer {
        private final EventLobby lobby;
        private final String eventType;
        private final String fullQualifier;
        /**
         * Point fields merged into every event, replacing item keys of the same name.
         */
        private final Map<String, Object> extra;
        @Nullable
        private final StandardCurves standardCurves;
        private final PIFetcherExtensionConfig.Point point;
        @Nullable
        private final PIFetcherExtensionConfig.DataNormalizationQualifier dataNormalizationQualifier;
        private static final Logger LOGGER = LoggerFactory.getLogger(SendToLive.class);
        /**
         * True exactly when a normalization qualifier was given.
         */
        private final boolean shouldNormalize;
        /**
         * When set, each normalized event carries the whole source item under raw_event.
         */
        private final boolean insertRawEvent;
        /**
         * Failure events use the base type plus "_error" and are never normalized.
         */
        private final String errorEventType;

        SendToLive(EventLobby lobby, String eventType, ExtensionQualifier qualifier,
                   PIFetcherExtensionConfig.Point point, @Nullable StandardCurves standardCurves,
                   @Nullable PIFetcherExtensionConfig.DataNormalizationQualifier dataNormalizationQualifier,
                   boolean insertRawEvent) {
            this.lobby = lobby;
            // Both event type names pass through Escapes.safeIdentifier once, here.
            this.eventType = Escapes.safeIdentifier(eventType);
            this.errorEventType = Escapes.safeIdentifier(eventType + "_error");
            this.fullQualifier = qualifier.fullQualifier();
            this.extra = point.getExtra();
            this.point = point;
            this.standardCurves = standardCurves;
            this.dataNormalizationQualifier = dataNormalizationQualifier;
            this.shouldNormalize = dataNormalizationQualifier != null;
            this.insertRawEvent = insertRawEvent;
        }

        @Override
        public void process(Map<String, Object> item) {
            process(eventType, item);
        }

        private void process(String eventType, Map<String, Object> item) {
            // Order matters: the point fields and the configured unit overwrite item fields before
            // the raw event is entered. Normalization then sees the same modified map, so a
            // configured uom wins over the unit that came with the value.
            item.putAll(extra);
            final String uom = point.getUom();
            if (!Strings.isNullOrEmpty(uom)) item.put("UnitsAbbreviation", uom);
            lobby.enter(eventType, fullQualifier, item);
            // Comparing with errorEventType keeps failure events out of normalization.
            if (shouldNormalize && !errorEventType.equals(eventType)) normalize(item);
        }

        @Override
        public void processFailure(Throwable throwable) {
            // A failure becomes an item holding the exception class and message, sent through the
            // same path under the error type.
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("error_class", throwable.getClass().getName());
            item.put("error_message", throwable.getMessage());
            process(errorEventType, item);
        }

        @Override
        public void normalize(@NotNull Map<String, Object> item) {
            // No event is sent if the qualifier yields no name or if makeCanonicalEvent rejects
            // the item.
            String normalizedEventType = getNormalizedEventType();
            if (!Strings.isNullOrEmpty(normalizedEventType)) {
                Map<String, Object> canonicalEvent = makeCanonicalEvent(item);
                if (canonicalEvent != null) {
                    lobby.enter(normalizedEventType, fullQualifier, canonicalEvent);
                }
            }
        }

        /**
         * @param entry Entrada do PIFETCHER
         * @return Null se "desclassificado", caso contrario o normalizado
         */
        private Map<String, Object> makeCanonicalEvent(@NotNull Map<String, Object> entry) {
            String defaultUnit = point.getUom();
            String targetMnemonic = point.getMnemonic();
            // If there are no standard curves, or no curve for the point's mnemonic, nothing is
            // normalized.
            Curve standardCurve = standardCurves != null ? standardCurves.getCurve(targetMnemonic) : null;
            if (standardCurve == null) return null;
            String targetUnit = standardCurve.unit();
            Double targetMinimum = standardCurve.minimum();
            Double targetMaximum = standardCurve.maximum();
            Double precision = standardCurve.precision();

            // An empty target unit sets bypass, which skips the fallback below and the range
            // check.
            boolean bypass = Strings.isNullOrEmpty(targetUnit);
            String sourceUnit = Strings.nullToEmpty(Type.STRING.cast(entry.get("UnitsAbbreviation")));
            Object sourceValue = entry.get("Value");
            Double sourceValueNumber = Type.NUMBER.cast(sourceValue);

            // The default unit is "forced"
            if (!Strings.isNullOrEmpty(defaultUnit)) sourceUnit = defaultUnit;

            // Converts and then rounds. With precision 2, 12.3456 becomes rint(1234.56)/100 =
            // 12.35.
            Double targetValue = round(UnitConverter.convert(sourceValueNumber, sourceUnit, targetUnit), precision);
            // On fallback the unit also becomes the source unit, so the event may carry a unit
            // other than the curve's.
            if (!bypass && targetValue == null) {
                // if the normalization failed, we use the original values
                targetValue = round(sourceValueNumber, precision);
                targetUnit = sourceUnit;
            }

            // Bounds are inclusive and a null bound is not checked. With min 0 and max 100, 0 and
            // 100 pass, while 100.01 and a null value are rejected.
            boolean valid = bypass ||
                    targetValue != null && (targetMinimum == null || targetValue >= targetMinimum)
                            && (targetMaximum == null || targetValue <= targetMaximum);
            if (!valid) return null;

            Map<String, Object> output = new HashMap<>();
            if (insertRawEvent) output.put("raw_event", entry);
            // Both timestamp fields get the same pi_timestamp, which is null if the item had none.
            output.put("adjusted_index_timestamp", entry.get(PI_TIMESTAMP));
            output.put("index_timestamp", entry.get(PI_TIMESTAMP));
            output.put("mnemonic", targetMnemonic);
            output.put("uom", targetUnit);
            output.put("value", targetValue);
            return output;

        }

        private String getNormalizedEventType() {
            try {
                // The qualifier derives the event type from the point's rig id. Any exception is
                // logged and treated as no name.
                String normalizedEventType = dataNormalizationQualifier != null ? dataNormalizationQualifier.convertName(point.getRigId()) : null;
                return (Strings.isNullOrEmpty(normalizedEventType)) ?
                        null : Escapes.safeIdentifier(normalizedEventType);
            } catch (Exception e) {
                LOGGER.error("Unexpected exception", e);
            }
            return null;
        }

        private static Double round(Double operand, Double precision) {
            // A null operand, a null precision, or a negative precision returns the operand
            // unchanged. Precision counts decimal places, and rint rounds halves to even: 0.125 at
            // precision 2 gives rint(12.5)/100 = 0.12.
            if (operand == null || precision == null || precision < 0) return operand;
            double factor = Math.pow(10, precision);
            return Math.rint(operand * factor) / factor;
        }
    }

    /**
     * Receives each filtered item and each failed fetch from PIFetcher.
     */
    interface ItemProcessor {
        void process(Map<String, Object> item);

        void processFailure(Throwable throwable);
    }

    interface ItemNormalizer {
        void normalize(Map<String, Object> item);
    }

}
