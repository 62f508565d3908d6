/*
 * Keeps the latest channel activity for each asset in three views built from query events:
 * configured channels, unconfigured channels and normalized channels. Raw query results go through
 * update, which replaces both the configured and unconfigured lists for the asset key. Normalized
 * results go through updateNormalized. Each update swaps in a whole new list rather than merging,
 * then notifies the matching observer collection. Readers get copies of the stored lists, either
 * combined by activeChannels or filtered by options position in channelsStatus, and reset drops
 * all three views for one asset.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import net.elsaza.live.Live;
import net.elsaza.live.QueryEvent;
import net.elsaza.liverig.plugin.assets.AssetKey;
import net.elsaza.liverig.plugin.util.BaseObserverCollection;
import net.elsaza.liverig.plugin.util.ObserverCollection;
import net.elsaza.pipes.ArrayRow;

import org.jetbrains.annotations.NotNull;

import static net.elsaza.pipes.types.Type.NUMBER;
import static net.elsaza.pipes.types.Type.STRING;

public class ChannelsActivityService {

    /**
     * Configured channels per asset, keyed by type and id. Each value is the full list from the
     * latest raw event, and that same list object is handed to raw observers.
     */
    private final ConcurrentMap<AssetKey, List<ConfiguredChannelActivity>> activeAndConfigured = new ConcurrentHashMap<>();
    /**
     * Unconfigured channels from the same raw events, replaced in the same update call as the
     * configured list.
     */
    private final ConcurrentMap<AssetKey, List<UnconfiguredChannelActivity>> activeAndNotConfigured = new ConcurrentHashMap<>();
    /**
     * Normalized channels per asset, written only by updateNormalized and so updated independently
     * of the two raw views.
     */
    private final ConcurrentMap<AssetKey, List<NormalizedChannelActivity>> normalized = new ConcurrentHashMap<>();
    /**
     * Raw observers receive only the parsed configured list, while normalized observers receive
     * the event exactly as it arrived.
     */
    private final ObserverCollection<ChannelsActivityRawObserver> rawObserver = new BaseObserverCollection<>();
    private final ObserverCollection<ChannelsActivityNormalizedObserver> normalizedObserver = new BaseObserverCollection<>();

    /**
     * Parses the same event twice, once for its unconfigured field and once for its configured
     * field, and replaces both lists for the asset. An event with neither field leaves two empty
     * lists in place, not the previous ones.
     */
    public void update(@NotNull QueryEvent event, @NotNull String assetType, @NotNull String assetId) {
        activeAndNotConfigured.put(new AssetKey(assetType, assetId), extractFromUnconfigured(event));

        final ArrayList<ConfiguredChannelActivity> configured = extractFromConfigured(event);
        activeAndConfigured.put(new AssetKey(assetType, assetId), configured);

        // Observers get the very list stored in the map, not a copy, so any change they make to it
        // shows up in later reads.
        rawObserver.forEach(channelsActivityRawObserver -> channelsActivityRawObserver.onRawEvent(assetType, assetId, configured));
    }

    /**
     * Replaces the normalized list for the asset and passes the original event, not the parsed
     * list, to normalized observers.
     */
    public void updateNormalized(@NotNull QueryEvent event, @NotNull String assetType, @NotNull String assetId) {
        normalized.put(new AssetKey(assetType, assetId), extractFromNormalized(event));
        normalizedObserver.forEach(channelsActivityNormalizedObserver -> channelsActivityNormalizedObserver.onNormalizedEvent(assetType, assetId, event));
    }

    /**
     * The two overloads differ only in observer type, and the Live instance goes to the observer
     * collection together with the observer.
     */
    public void registerObserver(@NotNull Live live, @NotNull ChannelsActivityRawObserver autoSwitchSettingsObserver) throws Exception {
        rawObserver.registerObserver(live, autoSwitchSettingsObserver);
    }

    public void registerObserver(@NotNull Live live, @NotNull ChannelsActivityNormalizedObserver autoSwitchSettingsObserver) throws Exception {
        normalizedObserver.registerObserver(live, autoSwitchSettingsObserver);
    }

    /**
     * After this, every read for the asset returns an empty list until the next update.
     */
    public void reset(String assetType, String assetId) {
        AssetKey key = new AssetKey(assetType, assetId);
        activeAndConfigured.remove(key);
        activeAndNotConfigured.remove(key);
        normalized.remove(key);
    }

    /**
     * Concatenates in the order unconfigured, then configured, then normalized, with no duplicates
     * removed across the three parts.
     */
    public List<ChannelActivity> activeChannels(String assetType, String assetId) {
        ArrayList<ChannelActivity> activities = new ArrayList<>();
        activities.addAll(unconfiguredChannels(assetType, assetId));
        activities.addAll(configuredChannels(assetType, assetId));
        activities.addAll(normalizedChannels(assetType, assetId));
        return activities;
    }

    /**
     * Returns a fresh copy, so callers may change it without touching the stored list, and an
     * unknown asset yields an empty list.
     */
    public List<ChannelActivity> configuredChannels(String assetType, String assetId) {
        return new ArrayList<>(activeAndConfigured.getOrDefault(new AssetKey(assetType, assetId), new ArrayList<>()));
    }

    public List<UnconfiguredChannelActivity> unconfiguredChannels(String assetType, String assetId) {
        return new ArrayList<>(activeAndNotConfigured.getOrDefault(new AssetKey(assetType, assetId), new ArrayList<>()));
    }

    public List<ChannelActivity> normalizedChannels(String assetType, String assetId) {
        return new ArrayList<>(normalized.getOrDefault(new AssetKey(assetType, assetId), new ArrayList<>()));
    }

    /**
     * A null options position returns an immutable empty list. Matching compares the integer with
     * the truncated position: asking for 2 matches positions 2.0 and 2.9, but not 3.0 or a channel
     * with no position. Only configured channels are searched.
     */
    public List<ChannelActivity> channelsStatus(String assetType, String assetId, Integer optionsPosition) {
        if (optionsPosition == null) {
            return Collections.<ChannelActivity>emptyList();
        }
        AssetKey key = new AssetKey(assetType, assetId);
        return activeAndConfigured.getOrDefault(key, new ArrayList<>()).stream()
                .filter(activity -> activity.getOptionsPosition() != null && optionsPosition.equals(activity.getOptionsPosition().intValue()))
                .collect(Collectors.<ChannelActivity>toList());
    }

    /**
     * Builds one activity per row from flat mnemonic, value, uom and timestamp columns. The
     * adjusted index timestamp is taken as given, with no metadata adjustment as in the raw paths.
     */
    private List<NormalizedChannelActivity> extractFromNormalized(QueryEvent event) {
        ArrayList<NormalizedChannelActivity> activities = new ArrayList<>();

        for (Map<String, Object> row : event) {
            String mnemonic = STRING.cast(row.get("mnemonic"));
            String valueString = STRING.cast(row.get("value"));
            String uomString = STRING.cast(row.get("uom"));
            Double timestamp = NUMBER.cast(row.get("timestamp"));
            Double adjustedIndexTimestamp = NUMBER.cast(row.get("adjusted_index_timestamp"));

            activities.add(new NormalizedChannelActivity(mnemonic, valueString, uomString, timestamp, adjustedIndexTimestamp));
        }

        return activities;
    }

    @NotNull
    private ArrayList<UnconfiguredChannelActivity> extractFromUnconfigured(QueryEvent event) {
        ArrayList<UnconfiguredChannelActivity> activities = new ArrayList<>();

        for (Map<String, Object> row : event) {
            // The unconfigured field maps each mnemonic to its own nested record, and rows without
            // this field are skipped.
            Map<String, Object> unconfigured = (Map<String, Object>) row.get("unconfigured");

            if (null == unconfigured) {
                continue;
            }

            for (Map.Entry<String, Object> entry : unconfigured.entrySet()) {
                String mnemonic = entry.getKey();
                Map<String, Object> map = (Map<String, Object>) entry.getValue();

                UnconfiguredChannelActivity activity = extractFromUnconfigured(mnemonic, map);
                activities.add(activity);
            }
        }

        return activities;
    }

    @NotNull
    private ArrayList<ConfiguredChannelActivity> extractFromConfigured(QueryEvent event) {
        ArrayList<ConfiguredChannelActivity> activities = new ArrayList<>();

        for (Map<String, Object> row : event) {
            // Here each key is a row of target, options position and mnemonic at indices 0, 1 and
            // 2, and each value is the nested record for that channel.
            Map<ArrayRow, Object> configured = (Map<ArrayRow, Object>) row.get("configured");

            if (null == configured) {
                continue;
            }

            for (Map.Entry<ArrayRow, Object> entry : configured.entrySet()) {
                ArrayRow key = entry.getKey();
                String target = STRING.cast(key.get(0));
                Double position = NUMBER.cast(key.get(1));
                String mnemonic = STRING.cast(key.get(2));
                Map<String, Object> map = (Map<String, Object>) entry.getValue();

                ConfiguredChannelActivity activity = extractFromConfigured(mnemonic, target, position, map);
                activities.add(activity);
            }
        }

        return activities;
    }

    /**
     * Builds one activity from a nested record: value and unit come from a value sub-map, source
     * details from the metadata and well and object identifiers from the object sub-map. Any
     * sub-map that is absent or not a map leaves its fields null.
     */
    private UnconfiguredChannelActivity extractFromUnconfigured(String key, @NotNull Map<String, Object> event) {
        String valueString = null;
        String uomString = null;
        Double timestamp = NUMBER.cast(event.get("timestamp"));
        Double adjustedIndexTimestamp = null == event.get("liverig__index__timestamp") ? null :
                NUMBER.cast(event.get("liverig__index__timestamp"));
        String sourceProtocol = null;
        String instance = null;
        String sourceName = null;
        String talvitroWellName = null;
        String talvitroObject = null;
        String talvitroUid = null;
        String talvitroWellUid = null;
        String talvitroObjectName = null;
        String talvitroWellboreName = null;
        String talvitroWellboreUid = null;
        Map<String, Object> extra = null;

        final Object valueObj = event.get("value");

        if (valueObj instanceof Map) {
            Map<String, Object> value = (Map<String, Object>) valueObj;
            valueString = STRING.cast(value.get("value"));
            uomString = STRING.cast(value.get("uom"));
        }

        final Object metaObj = event.get("liverig__metadata");

        if (metaObj instanceof Map) {
            Map<String, Object> meta = (Map<String, Object>) metaObj;
            // The protocol string is the name, a space and then the version, or the name and a
            // trailing space when no version is present.
            sourceProtocol = STRING.cast(meta.get("source_protocol_name")) + " " + (null == meta.get("source_protocol_version") ? "" : STRING.cast(meta.get("source_protocol_version")));
            instance = STRING.cast(meta.get("instance"));
            sourceName = STRING.cast(meta.get("source_name"));
            // The shift applies only when both the index timestamp and an adjustment exist: an
            // index of 1000.0 with an adjustment of 5.0 gives 1005.0.
            if (null != adjustedIndexTimestamp) {
                Object timestamp_adjustment = meta.get("timestamp_adjustment");
                if (null != timestamp_adjustment) {
                    adjustedIndexTimestamp += NUMBER.cast(timestamp_adjustment);
                }
            }
        }

        final Object talvitroObj = event.get("liverig__object");

        if (talvitroObj instanceof Map) {
            Map<String, Object> talvitro = (Map<String, Object>) talvitroObj;
            talvitroWellName = STRING.cast(talvitro.get("nameWell"));
            talvitroObject = STRING.cast(talvitro.get("object"));
            talvitroUid = STRING.cast(talvitro.get("uid"));
            talvitroWellUid = STRING.cast(talvitro.get("uidWell"));
            talvitroObjectName = STRING.cast(talvitro.get("name"));
            talvitroWellboreName = STRING.cast(talvitro.get("nameWellbore"));
            talvitroWellboreUid = STRING.cast(talvitro.get("uidWellbore"));
        }

        return new UnconfiguredChannelActivity(key, valueString, uomString, timestamp, adjustedIndexTimestamp,
                sourceProtocol, instance, sourceName, talvitroWellName,
                talvitroObject, talvitroUid, talvitroObjectName,
                talvitroWellUid, talvitroWellboreName, talvitroWellboreUid,
                extra);
    }

    /**
     * Parses like the unconfigured variant but reads only value, unit and timestamps. Metadata
     * serves just for the index timestamp adjustment.
     */
    private ConfiguredChannelActivity extractFromConfigured(String mnemonic, String target, Double position, @NotNull Map<String, Object> event) {
        String valueString = null;
        String uomString = null;
        Double timestamp = NUMBER.cast(event.get("timestamp"));
        Double adjustedIndexTimestamp = null == event.get("liverig__index__timestamp") ? null :
                NUMBER.cast(event.get("liverig__index__timestamp"));

        final Object valueObj = event.get("value");

        if (valueObj instanceof Map) {
            Map<String, Object> value = (Map<String, Object>) valueObj;
            valueString = STRING.cast(value.get("value"));
            uomString = STRING.cast(value.get("uom"));
        }

        final Object metaObj = event.get("liverig__metadata");

        if (metaObj instanceof Map) {
            Map<String, Object> meta = (Map<String, Object>) metaObj;
            if (null != adjustedIndexTimestamp) {
                Object timestamp_adjustment = meta.get("timestamp_adjustment");
                if (null != timestamp_adjustment) {
                    adjustedIndexTimestamp += NUMBER.cast(timestamp_adjustment);
                }
            }
        }

        return new ConfiguredChannelActivity(mnemonic, target, position, valueString, uomString, timestamp, adjustedIndexTimestamp);
    }

    /**
     * Called after each raw update with the configured list that was just stored for the asset.
     */
    public interface ChannelsActivityRawObserver {
        void onRawEvent(@NotNull String assetType, @NotNull String assetId, @NotNull List<ConfiguredChannelActivity> configured );
    }

    public interface ChannelsActivityNormalizedObserver {
        void onNormalizedEvent(@NotNull String assetType, @NotNull String assetId, @NotNull QueryEvent event);
    }
}
