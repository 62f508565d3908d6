/*
 * Turns each row of a query result into a canonical message event and enters it into the
 * EventLobby under the configured event type and the qualifier's full string. makeCanonicalEvent
 * reads the liverig__ sections (metadata, index, object), either a REMK remark or messageText, an
 * optional depth channel and mdBit. If the depth normalizer config is enabled, it also converts
 * the depth and index values to that config's unit and records an error for each conversion that
 * fails. onControl forwards progress and performance reports to the progress tracker, and releases
 * the completion latch on a destroy or stop event.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.elsaza.live.ControlEvent;
import net.elsaza.live.DestroyInfo;
import net.elsaza.live.EventLobby;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.PerformanceInfo;
import net.elsaza.live.ProgressInfo;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.StopInfo;
import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NormalizerMessageQueryListener implements AssetQueryListener {
    private final EventLobby lobby;
    private final String fullQualifier;
    private final String event_type;
    private final String depthMnemonic;
    private final String targetMessageMnemonic;
    private final boolean realtime;
    private final AdjustedTimestampResolutionService adjustedTimestampResolutionService;
    /**
     * Set through setDestroyedCountDownLatch. onControl clears it with getAndSet(null), so each
     * latch set here is counted down at most once, even if several stop or destroy events arrive.
     */
    private final AtomicReference<NormalizationLatch> destroyedCountDownLatch = new AtomicReference<>();
    private final DataNormalizationProgress progress;
    private final Query query;
    /**
     * Key of the remark section. When a row has it, the remark's value and
     * liverig__index__timestamp are used in place of messageText and liverig__timestamp.
     */
    private static final String REMARK = "REMK";
    @Nullable private final DepthNormalizerService depthNormalizerService;

    NormalizerMessageQueryListener(
        Query query, EventLobby lobby,
        ExtensionQualifier qualifier,
        String event_type,
        @Nullable String targetMessageMnemonic,
        String depthMnemonic,
        boolean realtime,
        @Nullable DataNormalizationProgress progress,
        @Nullable DepthNormalizerService depthNormalizerService,
        @NotNull AdjustedTimestampResolutionService adjustedTimestampResolutionService
    ) {
        this.query = query;
        this.lobby = lobby;
        this.event_type = event_type;
        this.fullQualifier = qualifier.fullQualifier();
        this.targetMessageMnemonic = targetMessageMnemonic;
        this.depthMnemonic = depthMnemonic;
        this.realtime = realtime;
        this.progress = progress;
        this.depthNormalizerService = depthNormalizerService;
        this.adjustedTimestampResolutionService = adjustedTimestampResolutionService;
    }

    public void onEvent(QueryEvent event, boolean history) {
        for (Map<String, Object> entry : event) {
            Map<String, Object> newEvent = makeCanonicalEvent(entry);
            // A null result, which happens when no target mnemonic is set, is not entered. With no
            // lobby, every row is dropped.
            if (newEvent != null && lobby != null)
                lobby.enter(event_type, fullQualifier, newEvent);
        }
    }

    @Override
    public void setDestroyedCountDownLatch(@Nullable NormalizationLatch countDownLatch) {
        this.destroyedCountDownLatch.set(countDownLatch);
    }

    @Override
    public void onControl(ControlEvent event) {
        // Progress is reported only when both a query and a progress tracker were given.
        if (query != null && progress != null) {
            if (event instanceof ProgressInfo) {
                progress.onProgress(query, (ProgressInfo) event);
            } else if (event instanceof PerformanceInfo) {
                progress.onPerformance(query, (PerformanceInfo) event);
            }
        }
        if(event instanceof DestroyInfo || event instanceof StopInfo) {
            NormalizationLatch latch = destroyedCountDownLatch.getAndSet(null);
            if (latch != null) {
                // An error stop passes its reason message to the latch. A normal stop and a
                // destroy both count down without a reason.
                if (event instanceof StopInfo && ((StopInfo) event).reason().error()) {
                    latch.countDownWithReason(((StopInfo) event).reason().message());
                } else {
                    latch.countDown();
                }
            }
        }
    }

    @Nullable
    private Map<String, Object> makeCanonicalEvent(Map<String, Object> input) {
        // Without a target mnemonic no event is built at all, so every row of the query is
        // discarded.
        if (targetMessageMnemonic == null) return null;

        final Map<String, Object> output = new HashMap<>();

        final Map<?, ?> metadata_object = getMap(input, "liverig__metadata");

        Object index_timestamp;
        final Map<?, ?> remark = getMap(input, REMARK);

        if (remark != null) {
            output.put("value", remark.get("value"));
            index_timestamp = input.get("liverig__index__timestamp");
        } else {
            output.put("value", input.get("messageText"));
            index_timestamp = input.get("liverig__timestamp");
        }

        if (index_timestamp != null)
            output.put("index_timestamp", index_timestamp);

        // Example: an index timestamp of 1000 with a metadata timestamp_adjustment of -200 gives
        // 800, which is then passed through the resolution configuration. A non-numeric timestamp
        // is still copied as index_timestamp but gets no adjusted value.
        Long adjusted_index_timestamp = asLong(index_timestamp);
        if (adjusted_index_timestamp != null) {
            Long timestamp_adjustment = null;
            if (metadata_object != null) timestamp_adjustment = getLong(metadata_object, "timestamp_adjustment");
            if (timestamp_adjustment != null) adjusted_index_timestamp += timestamp_adjustment;

            adjusted_index_timestamp = adjustedTimestampResolutionService.applyResolutionConfiguration(adjusted_index_timestamp);
            output.put("adjusted_index_timestamp", adjusted_index_timestamp);
        }

        Map<?, ?> index_entry = getMap(input, "liverig__index");
        if (index_entry != null) {
            output.put("index_mnemonic", index_entry.get("mnemonic"));
            output.put("index_value", index_entry.get("value"));
            output.put("index_uom", index_entry.get("uom"));
        }

        Object index_type = null;
        final Map<?, ?> log_object = getMap(input, "liverig__object");
        if (log_object != null) {
            output.put("uid", log_object.get("uid"));
            output.put("name", log_object.get("name"));
            index_type = log_object.get("indexType");
        }
        if (index_type != null) output.put("index_type", index_type);

        // The configured depth channel wins when the row has it. Otherwise the index is used as
        // depth, but only when the object's indexType is measured depth or vertical depth. If
        // neither applies, no depth fields are written.
        Map<?, ?> depth_entry = depthMnemonic != null ? getMap(input, depthMnemonic) : null;

        if (depth_entry != null) {
            output.put("depth_mnemonic", depthMnemonic);
            // Numeric text becomes a Double, and any value that cannot be cast is stored
            // unchanged.
            output.put("depth_value", castToNumberWhenPossible(depth_entry.get("value")));
            output.put("depth_uom", depth_entry.get("uom"));
        } else if (index_entry != null
                && ("measured depth".equals(index_type) || "vertical depth".equals(index_type))) {
            output.put("depth_mnemonic", index_entry.get("mnemonic"));
            output.put("depth_value", castToNumberWhenPossible(index_entry.get("value")));
            output.put("depth_uom", index_entry.get("uom"));
        }

        Object capture_timestamp = metadata_object != null ? metadata_object.get("capture_timestamp") : null;
        if (capture_timestamp != null)
            output.put("capture_timestamp", capture_timestamp);

        Object server_errors = metadata_object != null ? metadata_object.get("server_errors") : null;
        if (server_errors != null)
            output.put("server_errors", server_errors);

        // An event is marked to skip realtime if this listener is not realtime or if the row's
        // metadata says realtime is false. Metadata without a realtime entry does not trigger the
        // mark.
        if (!realtime || (metadata_object != null && Boolean.FALSE.equals(metadata_object.get("realtime")))) {
            output.put("__control", Collections.singletonMap("doNotStore", "__skiprealtime"));
            output.put("__skiprealtime", true);
        }

        // Only an explicit false storage flag in the metadata marks the event to skip storage.
        if (metadata_object != null && Boolean.FALSE.equals(metadata_object.get("storage")))
            output.put("__skipstorage", true);

        final Map<?, ?> mdBit = getMap(input, "mdBit");
        if (mdBit != null) {
            output.put("mdBit_mnemonic", "mdBit");
            output.put("mdBit_value", mdBit.get("value"));
            output.put("mdBit_uom", mdBit.get("uom"));
        }

        // The output mnemonic is always the configured target, whatever mnemonic the input row
        // carried.
        output.put("mnemonic", targetMessageMnemonic);

        boolean validDepthValue = true;
        boolean validIndexDepth = true;

        DepthNormalizerParameters depthNormalizer = depthNormalizerService == null ? null : depthNormalizerService.getConfig();

        // Conversion runs only when there is a service, its config is non-null and the config is
        // enabled. Otherwise both values count as valid. A false result from tryNormalizeDepth
        // marks that field as broken.
        if (depthNormalizer != null && depthNormalizer.enabled()) {
            String destUom = depthNormalizer.getUom();
            validDepthValue = NormalizerQueryListener.tryNormalizeDepth(output, "depth_value", "depth_uom", destUom);
            validIndexDepth = NormalizerQueryListener.tryNormalizeDepth(output, "index_value", "index_uom", destUom);
        }

        // Example: if both conversions fail, errors is ["broken_depth_value",
        // "broken_index_value"]. The event is still returned and entered into the lobby.
        if (!validDepthValue || !validIndexDepth) {
            List<String> errors = new ArrayList<>();

            if (!validDepthValue) {
                errors.add("broken_depth_value");
            }

            if (!validIndexDepth) {
                errors.add("broken_index_value");
            }

            output.put("errors", errors);
        }

        return output;
    }

    /**
     * Returns null for a missing key and for a value that is not a map, so callers handle both
     * cases in the same way.
     */
    private static Map<?, ?> getMap(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value instanceof Map) return (Map<?, ?>) value;
        return null;
    }

    private static Long getLong(Map<?, ?> map, String key) {
        return asLong(map.get(key));
    }

    /**
     * A Long is returned as is, and any other Number is converted with longValue (1.9 becomes 1).
     * Non-numbers and null give null.
     */
    private static Long asLong(Object value) {
        if (value instanceof Long) {
            return ((Long) value);
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return null;
    }

    private static Object castToNumberWhenPossible(Object value) {
        // Uses the Double from Type.NUMBER.cast when it is non-null, and falls back to the
        // original value otherwise.
        final Double cast = Type.NUMBER.cast(value);
        return cast != null ? cast : value;
    }

}
