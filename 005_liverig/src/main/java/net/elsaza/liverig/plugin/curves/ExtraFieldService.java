package net.elsaza.liverig.plugin.curves;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.elsaza.live.LiveJson;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.SettingsRoot;
import net.elsaza.liverig.plugin.settings.SharedSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the extra fields of assets (value, uom and description by field name) out of the events:
 * register stores a set of fields in the shared plugin-liverig settings under a key made from their
 * content, and events carry that key as "extra"; get turns the key back into the fields. Every
 * instance (curves, wells, rigs) shares that store.
 */
public class ExtraFieldService {
    private static final String SETTINGS_NODE_ID = "extra-fields";

    private final SettingsNode node;
    private final ConcurrentMap<String, Map<?, ?>> known = new ConcurrentHashMap<>();

    public ExtraFieldService(@NotNull SettingsRoot settings) {
        this.node = SharedSettings.baseSettingsNode(settings).cd(SETTINGS_NODE_ID);
    }

    /**
     * Returns the key of the fields. Should another set of fields be stored under the same key,
     * the fields themselves are returned, and get hands them back as they are.
     */
    @NotNull
    public Object register(@NotNull Map<String, Map<String, Object>> fields) {
        Map<String, Object> sorted = new TreeMap<>();
        fields.forEach((name, field) -> sorted.put(name, field == null ? null : new TreeMap<>(field)));
        String json = LiveJson.toJson(sorted);
        String key = Hashing.murmur3_128().hashString(json, StandardCharsets.UTF_8).toString();

        synchronized (node) {
            SettingsNode entry = node.cd(key);
            String stored = entry.get(String.class);
            if (stored == null)
                entry.set(json);
            else if (!stored.equals(json))
                return fields;
        }
        return key;
    }

    /**
     * Null for null or an unknown key; a map (fields carried in the event itself) is returned as
     * it is.
     */
    @Nullable
    public Map<?, ?> get(@Nullable Object extra) {
        if (extra == null)
            return null;
        if (extra instanceof Map)
            return (Map<?, ?>) extra;

        String key = extra.toString();
        Map<?, ?> fields = known.get(key);
        if (fields != null)
            return fields;

        String json = node.cd(key).get(String.class);
        if (json == null)
            return null;
        fields = LiveJson.fromJson(json, Map.class);
        known.put(key, fields);
        return fields;
    }
}
