/*
 * Keeps four two-way lookups between asset name, event type and asset id, updated from normalizer
 * notifications. Each normalizing call adds or removes one asset's pairs, keyed by its id, and
 * then rebuilds every lookup. Each ForwardingLookup keeps the sorted entries and publishes a fresh
 * MapLookup through a volatile field, so readers see the last complete snapshot without locking
 * while writers synchronize on the instance.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import net.elsaza.live.Lookup;
import net.elsaza.live.MapLookup;
import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssetNameEventTypeLookup implements AssetNormalizerObserver {
    private final ForwardingLookup nameToEventType = new ForwardingLookup();
    private final ForwardingLookup eventTypeToName = new ForwardingLookup();
    private final ForwardingLookup eventTypeToAssetId = new ForwardingLookup();
    private final ForwardingLookup assetIdToEventType = new ForwardingLookup();

    @Override
    public synchronized void normalizing(@NotNull String id,
                                         @Nullable Asset asset,
                                         @Nullable String event_type) {
        // A null asset, an empty name or an empty event type removes all four pairs for this id.
        if (asset == null || Strings.isNullOrEmpty(asset.getName()) || Strings.isNullOrEmpty(event_type)) {
            nameToEventType.entries.remove(id);
            eventTypeToName.entries.remove(id);
            eventTypeToAssetId.entries.remove(id);
            assetIdToEventType.entries.remove(id);
        } else {
            // The entry key is the notified id, while the asset-id pairs use asset.getId().
            nameToEventType.entries.put(id, new Lookup.Entry(asset.getName(), event_type));
            eventTypeToName.entries.put(id, new Lookup.Entry(event_type, asset.getName()));
            eventTypeToAssetId.entries.put(id, new Lookup.Entry(event_type, asset.getId()));
            assetIdToEventType.entries.put(id, new Lookup.Entry(asset.getId(), event_type));
        }

        // All four lookups are rebuilt even when only one id changed, so each stays a full
        // snapshot of its entries.
        nameToEventType.lookup = new MapLookup(nameToEventType.entries.values());
        eventTypeToName.lookup = new MapLookup(eventTypeToName.entries.values());
        eventTypeToAssetId.lookup = new MapLookup(eventTypeToAssetId.entries.values());
        assetIdToEventType.lookup = new MapLookup(assetIdToEventType.entries.values());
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
     * Readers hold this wrapper, so replacing its inner lookup changes what they see in a single
     * volatile write.
     */
    private static class ForwardingLookup implements Lookup {
        private volatile Lookup lookup = new MapLookup(new Entry[0]);
        /**
         * Entries are ordered by key length and then alphabetically, so ids "100", "9" and "10"
         * reach MapLookup as "9", "10", "100".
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
