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
 * Keeps each normalizer configuration that produced normalized events, under a hash of its fields
 * that the events carry; normalizer_config(hash) reads the fields back.
 */
public class NormalizerConfigFieldService {
    private static final String SETTINGS_NODE_ID = "normalizer-config-fields";

    private final SettingsNode node;
    private final ConcurrentMap<String, Map<?, ?>> known = new ConcurrentHashMap<>();

    public NormalizerConfigFieldService(@NotNull SettingsRoot settings) {
        this.node = SharedSettings.baseSettingsNode(settings).cd(SETTINGS_NODE_ID);
    }

    /**
     * Stores the fields under their hash and returns the hash; null when other fields are already
     * stored under the same hash.
     */
    @Nullable
    public String registerIfNoCollisions(@NotNull Map<String, Object> configFields) {
        String json = LiveJson.toJson(new TreeMap<>(configFields));
        String hash = Hashing.murmur3_32_fixed().hashString(json, StandardCharsets.UTF_8).toString();

        synchronized (node) {
            SettingsNode entry = node.cd(hash);
            String stored = entry.get(String.class);
            if (stored == null)
                entry.set(json);
            else if (!stored.equals(json))
                return null;
        }
        return hash;
    }

    /**
     * The fields stored under the hash, or null for null or an unknown hash.
     */
    @Nullable
    public Map<?, ?> get(@Nullable Object nameOrHash) {
        if (nameOrHash == null)
            return null;

        String hash = nameOrHash.toString();
        Map<?, ?> fields = known.get(hash);
        if (fields != null)
            return fields;

        String json = node.cd(hash).get(String.class);
        if (json == null)
            return null;
        fields = LiveJson.fromJson(json, Map.class);
        known.put(hash, fields);
        return fields;
    }
}
