/*
 * Maintains six two-way lookups between event type, well name, asset name and asset id, rebuilt
 * from normalizer and state notifications. normalizing records an asset's event type and refreshes
 * the name and asset-id pairs. stateSet refreshes the well-name pairs when the well_name key
 * changes, reading the current value back through the GetState callback. Every pair is stored per
 * asset id in a ForwardingLookup, whose readable MapLookup is rebuilt from its entries after each
 * change. Writes are serialized on the instance monitor, while reads go through the volatile
 * lookup field without locking.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.elsaza.live.Lookup;
import net.elsaza.live.MapLookup;
import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssetEventTypeLookups implements AssetNormalizerObserver, AssetStateObserver {
    private final GetState getState;
    /**
     * Forward and reverse well-name lookups; they hold an asset only when both its event type and
     * its well name are non-empty.
     */
    private final ForwardingLookup eventTypeToWellName = new ForwardingLookup();
    private final ForwardingLookup wellNameToEventType = new ForwardingLookup();
    private final ForwardingLookup nameToEventType = new ForwardingLookup();
    private final ForwardingLookup eventTypeToName = new ForwardingLookup();
    private final ForwardingLookup eventTypeToAssetId = new ForwardingLookup();
    private final ForwardingLookup assetIdToEventType = new ForwardingLookup();
    /**
     * Latest non-empty event type per asset id, kept so a later well_name change can be paired
     * without a new normalizing call.
     */
    private final Map<String, String> eventTypes = new HashMap<>();
    /**
     * Latest trimmed, non-empty well name per asset id, refreshed by updateWellName.
     */
    private final Map<String, String> wellNames = new HashMap<>();

    public AssetEventTypeLookups(@NotNull GetState getState) {
        this.getState = getState;
    }

    /**
     * Callback that reads a state entry for an asset; the caller supplies how levels are resolved.
     */
    public interface GetState {
        @Nullable
        StateEntry getState(@NotNull String assetId, @NotNull String key, @Nullable StateEntry.Level level);
    }

    @Override
    public synchronized void normalizing(@NotNull String id, @Nullable Asset asset, @Nullable String event_type) {
        // A null or empty event type removes the asset's recorded type, which also removes its
        // well-name pairs in updateLookups.
        if (Strings.isNullOrEmpty(event_type)) {
            eventTypes.remove(id);
        } else {
            eventTypes.put(id, event_type);
        }

        updateLookups(id);

        // The name and asset-id pairs need a non-empty asset name and event type; otherwise all
        // four entries for this id are dropped.
        if (asset != null && !Strings.isNullOrEmpty(asset.getName()) && !Strings.isNullOrEmpty(event_type)) {
            nameToEventType.entries.put(id, new Lookup.Entry(asset.getName(), event_type));
            eventTypeToName.entries.put(id, new Lookup.Entry(event_type, asset.getName()));
            eventTypeToAssetId.entries.put(id, new Lookup.Entry(event_type, asset.getId()));
            assetIdToEventType.entries.put(id, new Lookup.Entry(asset.getId(), event_type));
        } else {
            nameToEventType.entries.remove(id);
            eventTypeToName.entries.remove(id);
            eventTypeToAssetId.entries.remove(id);
            assetIdToEventType.entries.remove(id);
        }

        // Each lookup is rebuilt from the full entry set and then published in one volatile write,
        // so readers never see a half-updated map.
        nameToEventType.lookup = new MapLookup(nameToEventType.entries.values());
        eventTypeToName.lookup = new MapLookup(eventTypeToName.entries.values());
        eventTypeToAssetId.lookup = new MapLookup(eventTypeToAssetId.entries.values());
        assetIdToEventType.lookup = new MapLookup(assetIdToEventType.entries.values());
    }

    @Override
    public void stateSet(@NotNull String id, @NotNull String key, @NotNull StateEntry.Level level, @Nullable StateEntry value) {
        // Only well_name changes matter, at any level. The new value is not used directly;
        // updateWellName reads the current entry again with no level.
        if ("well_name".equals(key)) {
            updateLookups(id);
        }
    }

    private synchronized void updateWellName(@NotNull String id) {
        StateEntry entry = getState.getState(id, "well_name", null);
        // A well name counts only when the entry's extra flag is TRUE and its data is a String.
        // For example, data "  W-1 " becomes "W-1", while blank data removes the well name.
        String data = entry != null
                && Boolean.TRUE.equals(entry.getExtra())
                && entry.getData() instanceof String
                ? ((String) entry.getData()).trim() : "";

        if (data.isEmpty()) {
            wellNames.remove(id);
        } else {
            wellNames.put(id, data);
        }
    }

    private synchronized void updateLookups(@NotNull String id) {
        updateWellName(id);

        String event_type = eventTypes.get(id);
        String well_name = wellNames.get(id);
        // Both values must be non-empty for the asset to appear; losing either removes its pair
        // from both well-name lookups.
        if (!Strings.isNullOrEmpty(event_type) && !Strings.isNullOrEmpty(well_name)) {
            eventTypeToWellName.entries.put(id, new Lookup.Entry(event_type, well_name));
            wellNameToEventType.entries.put(id, new Lookup.Entry(well_name, event_type));
        } else {
            eventTypeToWellName.entries.remove(id);
            wellNameToEventType.entries.remove(id);
        }

        eventTypeToWellName.lookup = new MapLookup(eventTypeToWellName.entries.values());
        wellNameToEventType.lookup = new MapLookup(wellNameToEventType.entries.values());
    }

    public Lookup eventTypeToWellName() {
        return eventTypeToWellName;
    }

    public Lookup wellNameToEventType() {
        return wellNameToEventType;
    }

    public Lookup nameToEventType() {
        return nameToEventType;
    }

    public Lookup eventTypeToName() {
        return eventTypeToName;
    }

    public Lookup eventTypeToAssetId() {
        return eventTypeToAssetId;
    }

    public Lookup assetIdToEventType() {
        return assetIdToEventType;
    }

    /**
     * Readers hold this wrapper, so swapping its inner lookup updates what they see without
     * handing out a new object.
     */
    private static class ForwardingLookup implements Lookup {
        private volatile Lookup lookup = new MapLookup(new Entry[0]);
        /**
         * Entries are keyed by asset id, ordered by length and then alphabetically, so ids "100",
         * "9" and "10" feed MapLookup as "9", "10", "100".
         */
        private final SortedMap<String, Entry> entries = new TreeMap<>(
                Comparator.<String, Integer>comparing(String::length)
                        .thenComparing(Comparator.naturalOrder()));

        @Override
        public Object get(String key) {
            return lookup.get(key);
        }

        @Override
        public List<Object> getMany(String key) {
            return lookup.getMany(key);
        }

        @Override
        public List<Entry> all() {
            return lookup.all();
        }
    }
}
