/*
 * Keeps the AssetEventTypeService maps in step with normalizer notifications. Each normalizing
 * call first removes an id's old event type and name from both directions, then adds the new ones,
 * so an id sits under at most one key of each kind. Keys and stored values are lowercased with
 * Locale.ROOT, which makes lookups case-insensitive and returns lowercased values. All reads and
 * writes synchronize on the instance.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.SetMultimap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AssetEventTypeServiceImpl implements AssetEventTypeService, AssetNormalizerObserver {
    /**
     * Lowercased event type to ids.
     */
    private final SetMultimap<String, String> ids = HashMultimap.create();
    /**
     * Id to its lowercased event type.
     */
    private final Map<String, String> eventTypes = new HashMap<>();
    /**
     * Lowercased name to ids.
     */
    private final SetMultimap<String, String> idsName = HashMultimap.create();
    /**
     * Id to its lowercased name.
     */
    private final Map<String, String> names = new HashMap<>();

    @NotNull
    public synchronized Set<String> getIdByEventType(@NotNull String eventType) {
        // The returned set is a snapshot taken under the lock and does not change afterwards.
        return ImmutableSet.copyOf(ids.get(eventType.toLowerCase(Locale.ROOT)));
    }

    @Nullable
    public synchronized String getEventTypeById(@NotNull String id) {
        return eventTypes.get(id);
    }

    /**
     * Like the event-type getters, these read under the lock.
     */
    @NotNull
    public synchronized Set<String> getIdByName(@NotNull String name) {
        return ImmutableSet.copyOf(idsName.get(name.toLowerCase(Locale.ROOT)));
    }

    @Nullable
    public synchronized String getNameById(@NotNull String id) {
        return names.get(id);
    }

    @Override
    public synchronized void normalizing(@NotNull String id, @Nullable Asset asset, @Nullable String event_type) {
        // The old mapping is removed before the new one is added. Without this, an id whose type
        // changed would still be found under its old type.
        String old = eventTypes.remove(id);
        if (old != null) ids.remove(old.toLowerCase(Locale.ROOT), id);
        // Unlike the null check, an empty event type is still recorded here.
        if (event_type != null) {
            eventTypes.put(id, event_type.toLowerCase(Locale.ROOT));
            ids.put(event_type.toLowerCase(Locale.ROOT), id);
        }
        // Names follow the same remove-then-add order; a null asset or a null name leaves the id
        // with no name. For example, "Well-A" is stored as "well-a", so getIdByName("WELL-A")
        // finds it.
        old = names.remove(id);
        if (old != null) idsName.remove(old.toLowerCase(Locale.ROOT), id);
        String name = asset != null ? asset.getName() : null;
        if (name != null) {
            names.put(id, name.toLowerCase(Locale.ROOT));
            idsName.put(name.toLowerCase(Locale.ROOT), id);
        }
    }
}
