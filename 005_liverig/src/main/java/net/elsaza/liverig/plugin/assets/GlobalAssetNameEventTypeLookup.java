/*
 * Keeps two live lookups, asset name to event type and event type to name, across every registered
 * asset type. Registering an asset type attaches one NormalizerObserver for that type to the
 * type's observer collection. Its normalizing callback records the asset's event type and then
 * refreshes both lookups, and assetSaved refreshes them with the saved asset's current name. Each
 * refresh edits the sorted entry maps, then swaps a freshly built MapLookup into a volatile field,
 * so readers of nameToEventType() and eventTypeToName() see either the old snapshot or the new
 * one. The two observer callbacks serialize on one ReentrantLock.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import net.elsaza.live.Lookup;
import net.elsaza.live.MapLookup;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.util.ObserverCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores lookups in which an asset's name is linked to its generated event_type and vice versa.
 */
class GlobalAssetNameEventTypeLookup implements AssetTypeObserver {

    /**
     * Callers hold these forwarding objects, which stay the same while the snapshot behind them is
     * replaced.
     */
    private final ForwardingLookup nameToEventType = new ForwardingLookup();
    private final ForwardingLookup eventTypeToName = new ForwardingLookup();

    /**
     * Event type per asset, filled only by normalizing; assetSaved only reads it, so an asset that
     * has no recorded event type is removed from the lookups when saved.
     */
    private final Map<AssetTypeId, String> typesByAssets = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, NormalizerObserver> observers = Collections.synchronizedMap(new HashMap<>());
    /**
     * When true, assets that carry a perspective id are kept out of both lookups.
     */
    private final boolean omitRestrictedAssets;
    private final ReentrantLock lock = new ReentrantLock();

    public GlobalAssetNameEventTypeLookup(boolean omitRestrictedAssets) {
        this.omitRestrictedAssets = omitRestrictedAssets;
    }

    @Override
    public void assetTypeRegistered(@NotNull String type, @NotNull ObserverCollection<AssetObserver> observers) {
        NormalizerObserver observer = new NormalizerObserver(type);
        // putIfAbsent ensures registering the same type again does not attach a second observer.
        if (this.observers.putIfAbsent(type, observer) == null) {
            observers.addObserver(observer);
        }
    }

    @Override
    public void assetTypeUnregistered(@NotNull String type, @NotNull ObserverCollection<AssetObserver> observers) {
        // Only an observer this class attached is detached; entries already collected for the type
        // stay in the lookups.
        NormalizerObserver observer = this.observers.remove(type);
        if (observer != null) {
            observers.removeObserver(observer);
        }
    }

    public void updateLookups(@NotNull AssetTypeId assetTypeId, @Nullable Asset asset) {
        String event_type = this.typesByAssets.get(assetTypeId);

        // Any missing piece removes the asset from both maps; otherwise, e.g. name "Pump A" with
        // event type "pump_a" stores "Pump A" to "pump_a" and "pump_a" to "Pump A".
        if (asset == null || Strings.isNullOrEmpty(asset.getName()) || Strings.isNullOrEmpty(event_type)
                || (omitRestrictedAssets && asset.getPerspectiveId() != null)) {
            nameToEventType.entries.remove(assetTypeId);
            eventTypeToName.entries.remove(assetTypeId);
        } else {
            nameToEventType.entries.put(assetTypeId, new Lookup.Entry(asset.getName(), event_type));
            eventTypeToName.entries.put(assetTypeId, new Lookup.Entry(event_type, asset.getName()));
        }

        // Each change rebuilds both snapshots from every entry, in the sorted order of the entry
        // maps.
        nameToEventType.lookup = new MapLookup(nameToEventType.entries.values());
        eventTypeToName.lookup = new MapLookup(eventTypeToName.entries.values());
    }

    Lookup nameToEventType() {
        return nameToEventType;
    }

    Lookup eventTypeToName() {
        return eventTypeToName;
    }

    private class NormalizerObserver implements AssetNormalizerObserver {
        private final String type;

        private NormalizerObserver(String type) {
            this.type = type;
        }

        @Override
        public void normalizing(@NotNull String id, @Nullable Asset asset, @Nullable String event_type) {
            AssetTypeId assetTypeId = new AssetTypeId(type, id);
            // The finally block releases the lock even when the update throws.
            lock.lock();
            try {
                // The event type is recorded first because updateLookups reads it from
                // typesByAssets.
                updateTypeForAsset(assetTypeId, event_type);
                updateLookups(assetTypeId, asset);
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void assetSaved(@NotNull Asset asset) {
            AssetTypeId assetTypeId = new AssetTypeId(type, asset.getId());
            lock.lock();
            try {
                updateLookups(assetTypeId, asset);
            } finally {
                lock.unlock();
            }
        }
    }

    private void updateTypeForAsset(AssetTypeId assetTypeId, @Nullable String event_type) {
        if (!Strings.isNullOrEmpty(event_type)) {
            this.typesByAssets.put(assetTypeId, event_type);
        } else {
            this.typesByAssets.remove(assetTypeId);
        }
    }

    private static class ForwardingLookup implements Lookup {

        /**
         * Starts as an empty lookup until the first refresh.
         */
        private volatile Lookup lookup = new MapLookup(new Entry[0]);
        /**
         * Sorted by type, then by id length and then text, so numeric ids order naturally: "9"
         * comes before "10".
         */
        private final SortedMap<AssetTypeId, Entry> entries =
                new TreeMap<>(Comparator.comparing(AssetTypeId::getType)
                                        .thenComparing(AssetTypeId::getId,
                                                Comparator.comparing(String::length)
                                                          .thenComparing(Comparator.naturalOrder())));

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

    /**
     * Identifies an asset within its type; equality and hashing use both parts, and toString
     * renders them as type/id.
     */
    private static final class AssetTypeId {

        @NotNull
        private final String type;

        @NotNull
        private final String id;

        private AssetTypeId(@NotNull String type, @NotNull String id) {
            this.type = type;
            this.id = id;
        }

        @NotNull
        public String getType() {
            return type;
        }

        @NotNull
        public String getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AssetTypeId that = (AssetTypeId) o;
            return type.equals(that.type) &&
                    id.equals(that.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, id);
        }

        @Override
        public String toString() {
            return type + '/' + id;
        }
    }
}
