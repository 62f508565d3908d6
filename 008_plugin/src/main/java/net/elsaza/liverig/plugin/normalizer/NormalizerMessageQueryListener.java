/*
 * Turns each row of a query result into a canonical message event and enters it into the event
 * lobby, under the configured event type and the extension's full qualifier. makeCanonicalEvent
 * picks the message text and the timestamp from either a remark block or the raw message. It then
 * adds the index, the depth, the metadata flags and the bit depth. When the DepthNormalizerService
 * has depth normalization enabled, it also converts the depth units. Control events carry progress
 * and performance details to the progress sink. They also release the completion latch once, when
 * the query is destroyed or stopped.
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
     * Held in an AtomicReference so that setDestroyedCountDownLatch and onControl can swap the
     * latch from different threads, and so the latch is released at most once.
     */
    private final AtomicReference<NormalizationLatch> destroyedCountDownLatch = new AtomicReference<>();
    private final DataNormalizationProgress progress;
    private final Query query;
    private static final String REMARK = "REMK";
    @Nullable
    private final DepthNormalizerService depthNormalizerService;

    NormalizerMessageQueryListener(
            Query query,
            EventLobby lobby,
            ExtensionQualifier qualifier,
            String event_type,
            @Nullable String targetMessageMnemonic,
            String depthMnemonic,
            boolean realtime,
            @Nullable DataNormalizationProgress progress,
            @Nullable DepthNormalizerService depthNormalizerService,
            @NotNull AdjustedTimestampResolutionService adjustedTimestampResolutionService) {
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

    @Override
    public void onEvent(QueryEvent event, boolean history) {
        for (Map<String, Object> entry: event) {
            Map<String, Object> newEvent = makeCanonicalEvent(entry);
            // Rows are dropped when makeCanonicalEvent returns null, which happens when no target
            // mnemonic is set, or when there is no lobby.
            if (newEvent != null && lobby != null)
                lobby.enter(event_type, fullQualifier, newEvent);
        }
    }

    @Override
    public void setDestroyedCountDownLatch(@Nullable NormalizationLatch destroyedCountDownLatch) {
        this.destroyedCountDownLatch.set(destroyedCountDownLatch);
    }

    @Override
    public void onControl(ControlEvent event) {
        if (query != null && progress != null) {
            if (event instanceof ProgressInfo) {
                progress.onProgress(query, (ProgressInfo) event);
            } else if (event instanceof PerformanceInfo) {
                progress.onPerformance(query, (PerformanceInfo) event);
            }
        }

        if (event instanceof DestroyInfo || event instanceof StopInfo) {
            // getAndSet(null) makes the latch fire only for the first DestroyInfo or StopInfo.
            // Later stop events find null and do nothing.
            NormalizationLatch latch = destroyedCountDownLatch.getAndSet(null);
            if (latch != null) {
                // A StopInfo whose reason is an error passes its message on to the latch, so
                // waiters can tell a failure apart from a normal end.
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
        // With no target mnemonic, no row can be labelled, so every row is skipped.
        if (targetMessageMnemonic == null) return null;
        Map<String, Object> output = new HashMap<>();
        Map<?, ?> metadata_object = getMap(input, "liverig__metadata");
        Map<?, ?> remark = getMap(input, REMARK);

        Object index_timestamp;
        // A row that carries a REMK map is treated as a remark. The text comes from its value and
        // the time from the index timestamp. Otherwise messageText and liverig__timestamp are
        // used.
        if (remark != null) {
            output.put("value", remark.get("value"));
            index_timestamp = input.get("liverig__index__timestamp");
        } else {
            output.put("value", input.get("messageText"));
            index_timestamp = input.get("liverig__timestamp");
        }

        if (index_timestamp != null) {
            output.put("index_timestamp", index_timestamp);
        }

        // The raw index timestamp is kept as it is, and the adjusted value is derived from it. For
        // example, an index timestamp of 1000 with a metadata timestamp_adjustment of 250 gives
        // 1250, which is then passed through the resolution configuration. A timestamp that is not
        // a number gets no adjusted field.
        Long adjusted_index_timestamp = asLong(index_timestamp);
        if (adjusted_index_timestamp != null) {
            Long timestamp_adjustment = metadata_object != null ? getLong(metadata_object, "timestamp_adjustment") : null;
            if (timestamp_adjustment != null) {
                adjusted_index_timestamp += timestamp_adjustment;
            }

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
        Map<?, ?> log_object = getMap(input, "liverig__object");
        if (log_object != null) {
            output.put("uid", log_object.get("uid"));
            output.put("name", log_object.get("name"));
            // The index type is read only from liverig__object. It later decides whether the index
            // can stand in for depth.
            index_type = log_object.get("indexType");
        }
        if (index_type != null) {
            output.put("index_type", index_type);
        }

        // An explicit depth channel in the row takes priority. If it is absent, the index is used
        // as depth only when its type is "measured depth" or "vertical depth". A time-indexed row
        // gets no depth fields.
        Map<?, ?> depth_entry = depthMnemonic != null ? getMap(input, depthMnemonic) : null;
        if (depth_entry != null) {
            output.put("depth_mnemonic", depthMnemonic);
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

        // Marks the event to skip realtime delivery when this listener is not realtime, or when
        // the metadata explicitly says realtime is false. A missing metadata realtime value does
        // not mark it.
        if (!realtime || (metadata_object != null && Boolean.FALSE.equals(metadata_object.get("realtime")))) {
            output.put("__control", Collections.singletonMap("doNotStore", "__skiprealtime"));
            output.put("__skiprealtime", true);
        }

        // Only an explicit false in the metadata storage value sets the skip-storage marker.
        if (metadata_object != null && Boolean.FALSE.equals(metadata_object.get("storage"))) {
            output.put("__skipstorage", true);
        }

        Map<?, ?> mdBit = getMap(input, "mdBit");
        if(mdBit != null) {
            output.put("mdBit_mnemonic", "mdBit");
            output.put("mdBit_value", mdBit.get("value"));
            output.put("mdBit_uom", mdBit.get("uom"));
        }

        // Placed after all the copied fields, so the configured target mnemonic is what the output
        // always carries.
        output.put("mnemonic", targetMessageMnemonic);

        boolean validDepthValue = true;
        boolean validIndexDepth = true;
        // Unit conversion of depth_value and index_value runs only when a service is present and
        // its config is enabled. Otherwise both values count as valid and are left in their source
        // units.
        DepthNormalizerParameters depthNormalizer = depthNormalizerService == null ? null : depthNormalizerService.getConfig();
        if(depthNormalizer != null && depthNormalizer.enabled()){
            String destUom = depthNormalizer.getUom();
            validDepthValue = NormalizerQueryListener.tryNormalizeDepth(output, "depth_value", "depth_uom", destUom);
            validIndexDepth = NormalizerQueryListener.tryNormalizeDepth(output, "index_value", "index_uom", destUom);
        }

        // The errors list is added only when at least one conversion failed. It names which field
        // broke, so a clean event has no errors key.
        if(!validDepthValue || !validIndexDepth){
            List<String> errors = new ArrayList<>();
            if(!validDepthValue){
                errors.add("broken_depth_value");
            }
            if(!validIndexDepth){
                errors.add("broken_index_value");
            }

            output.put("errors", errors);
        }

        return output;
    }

    private static Map<?, ?> getMap(Map<?, ?> map, String key) {
        Object value = map.get(key);
        // A value under the key that is not a map, such as a plain string, is treated the same as
        // a missing key.
        if (value instanceof Map) return (Map<?, ?>) value;
        return null;
    }

    private static Long getLong(Map<?, ?> map, String key) {
        return asLong(map.get(key));
    }

    private static Long asLong(Object value) {
        if (value instanceof Long) return (Long) value;
        else if (value instanceof Number) return ((Number) value).longValue();
        return null;
    }

    private static Object castToNumberWhenPossible(Object value) {
        Double cast = Type.NUMBER.cast(value);
        // Uses the Double when the value can be cast to a number, so "12.5" becomes 12.5.
        // Otherwise it keeps the original value, so a string such as "abc" stays as it is.
        return cast != null ? cast : value;
    }
}
