/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the settings tree,
 * JSON values by "/" path, kept in memory. A plugin's home is /plugins/NAME, shared() is /shared
 * and privateUser(id) is /users/ID. A set with logging on (the default) also adds a SettingLog row
 * to the entity store.
 */
package net.elsaza.live.host;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.SettingsOptions;
import net.elsaza.live.SettingsRoot;
import net.elsaza.live.model.SettingLog;
import net.elsaza.pipes.time.Clock;

class HostSettings {
    private final Map<String, String> values = new TreeMap<>();
    private final ThreadLocal<SettingsOptions> options = new ThreadLocal<>();
    private final AtomicInteger nextLogId = new AtomicInteger(1);
    private final HostEntities entities;
    private final HostAuth auth;
    private final Clock clock;

    HostSettings(HostEntities entities, HostAuth auth, Clock clock) {
        this.entities = entities;
        this.auth = auth;
        this.clock = clock;
    }

    /**
     * The settings as a plugin sees them.
     */
    Live.Settings forPlugin(String plugin) {
        return new Root(plugin);
    }

    private class Root implements Live.Settings {
        private final String plugin;

        Root(String plugin) {
            this.plugin = plugin;
        }

        @Override
        public SettingsRoot as(String plugin) {
            return new Root(plugin);
        }

        @Override
        public SettingsNode home() {
            return new Node("/plugins/" + plugin);
        }

        @Override
        public SettingsNode root() {
            return new Node("/");
        }

        @Override
        public SettingsNode shared() {
            return new Node("/shared");
        }

        @Override
        public SettingsNode privateUser(Integer userId) {
            return new Node("/users/" + userId);
        }
    }

    private class Node implements SettingsNode {
        private final String path;

        Node(String path) {
            this.path = path;
        }

        @Override
        public SettingsNode cd(String path, Object... args) {
            String relative = args.length == 0 ? path : String.format(Locale.ROOT, path, args);
            StringBuilder target = new StringBuilder(relative.startsWith("/") ? "" : this.path);
            for (String name : relative.split("/")) {
                if (name.isEmpty())
                    continue;
                if (target.length() == 0 || target.charAt(target.length() - 1) != '/')
                    target.append('/');
                target.append(name);
            }
            return new Node(target.length() == 0 ? "/" : target.toString());
        }

        @Override
        public List<SettingsNode> children() {
            String prefix = prefix();
            Set<String> names = new LinkedHashSet<>();
            synchronized (values) {
                for (String key : values.keySet()) {
                    if (key.startsWith(prefix))
                        names.add(key.substring(prefix.length()).split("/", 2)[0]);
                }
            }
            List<SettingsNode> children = new ArrayList<>();
            for (String name : names)
                children.add(new Node(prefix + name));
            return children;
        }

        @Override
        public <T> T get(Class<T> cls) {
            return LiveJson.fromJson(raw(), cls);
        }

        @Override
        public void set(Object value) {
            String json = value == null ? null : LiveJson.toJson(value);
            synchronized (values) {
                if (json == null)
                    values.remove(path);
                else
                    values.put(path, json);
            }
            SettingsOptions current = options.get();
            if (current == null || current.logEnabled()) {
                entities.save(new SettingLog(nextLogId.getAndIncrement(), clock.now(), path,
                        auth.currentUser(), json));
            }
        }

        @Override
        public void delete() {
            String prefix = prefix();
            synchronized (values) {
                values.remove(path);
                values.keySet().removeIf(key -> key.startsWith(prefix));
            }
        }

        @Override
        public String name() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        @Override
        public String path() {
            return path;
        }

        @Override
        public String raw() {
            synchronized (values) {
                return values.get(path);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public <T> T withOptions(SettingsOptions options, Supplier<T> body) {
            SettingsOptions previous = HostSettings.this.options.get();
            HostSettings.this.options.set(options);
            try {
                return body.get();
            } finally {
                HostSettings.this.options.set(previous);
            }
        }

        private String prefix() {
            return path.endsWith("/") ? path : path + "/";
        }

        @Override
        public String toString() {
            return path;
        }
    }
}
