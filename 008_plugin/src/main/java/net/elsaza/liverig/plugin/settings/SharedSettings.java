package net.elsaza.liverig.plugin.settings;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.elsaza.live.LiveJson;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.SettingsRoot;

/**
 * Setting stored under the plugin-liverig home node, in a child node named by {@code key}.
 *
 * <p>If that node holds no valid map, the value is read from the legacy layout, where it is
 * the entry {@code key} of the map stored in the home node itself.
 *
 * @param <T> the type of the object to be cached
 */
public class SharedSettings<T> {
    /**
     * Home node name shared by this plugin; baseSettingsNode resolves the same node.
     */
    private static final String ROOT  = "plugin-liverig";

    private final SettingsNode home, node;
    private final String key;
    private final Function<Map<?, ?>, T> function;
    private String cached_raw;
    private T cached;

    public SharedSettings(SettingsRoot settings, String key, Function<Map<?, ?>, T> function) {
        this.home = settings.as(ROOT).home();
        this.node = home.cd(key);
        this.key = key;
        this.function = function;
        cache(null, null);
    }

    /**
     * Retrieve the current object.
     *
     * <p>If the setting exists and the format is valid, return it.
     * Else, fall back to the legacy entry, or to the object built from a missing map.
     */
    public synchronized T get() {
        // Text that does not start with "{", after optional leading whitespace, is treated as
        // missing, and reading falls back to the legacy map in the home node.
        String raw = node.raw();
        if (!valid(raw))
            return getLegacy();

        if (cached(raw))
            return cached;

        // Parsed only when the raw text differs from the last one read, so the function runs once
        // per distinct stored value.
        Map<?, ?> result = LiveJson.fromJson(raw, Map.class);
        return cache(raw, result);
    }

    public static SettingsNode baseSettingsNode(SettingsRoot settingsRoot) {
        return settingsRoot.as(ROOT).home();
    }

    private T getLegacy() {
        String raw = home.raw();
        if (!valid(raw))
            return getMissing();

        if (cached(raw))
            return cached;

        Map<?, ?> map = LiveJson.fromJson(raw, Map.class);

        Object result = map.get(key);
        // A legacy entry that is not a map counts as absent, and the function receives null.
        return cache(raw, result instanceof Map ? ((Map<?, ?>) result) : null);
    }

    private T getMissing() {
        if (cached(null))
            return cached;

        return cache(null, null);
    }

    private static boolean valid(String raw) {
        // The untrimmed check comes first so the common case skips the copy made by trim.
        return raw != null && (raw.startsWith("{") || raw.trim().startsWith("{"));
    }

    /**
     * The cache holds one raw string whichever node it came from; identical text in the new and
     * legacy nodes gives the same cached object.
     */
    private boolean cached(String raw) {
        if (Objects.equals(cached_raw, raw)) {
            cached_raw = raw;
            return true;
        }

        return false;
    }

    private T cache(String raw, Map<?, ?> value) {
        cached_raw = raw;
        return (cached = function.apply(value));
    }

    /**
     * Change the object stored in the setting.
     */
    public synchronized void set(Map<?, ?> value) {
        // Writes only the new per-key node; the legacy entry in the home node is left as it was
        // but is no longer read while this node holds a valid map.
        node.set(value);
    }
}
