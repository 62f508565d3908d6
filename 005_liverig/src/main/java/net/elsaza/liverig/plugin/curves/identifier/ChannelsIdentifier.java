/*
 * Declares the per-curve configuration of channel mnemonics and units, plus the Config holder that
 * stores them. Config keeps two maps, curve to mnemonic and curve to unit, and replaces each map
 * whole on every write, so a reader always sees either the old map or the new one, never a
 * half-updated one.
 */
package net.elsaza.liverig.plugin.curves.identifier;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.elsaza.live.LiveJson;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ChannelsIdentifier {
    void save();

    @Nullable
    Map<String, String> getConfiguredChannels();

    @Nullable
    String getChannel(@NotNull String curve);

    void setChannel(@NotNull String curve, @Nullable String mnemonic);

    void setUnit(@NotNull String curve, @Nullable String unit);

    void setChannel(@NotNull String curve, @Nullable String mnemonic, boolean override);

    void setChannelIfNotFound(@NotNull String curve, @Nullable String mnemonic);

    @NotNull
    Config getConfig();

    @Nullable
    String getUnit(String curve);

    class Config {
        /**
         * Both maps are volatile and are never changed once published; writers copy, modify and
         * swap the reference, and getters read without locking.
         */
        private volatile Map<String, String> channels = Collections.emptyMap();
        private volatile Map<String, String> units = Collections.emptyMap();

        @NotNull
        public Map<String, String> getConfiguredChannels() {
            // The view wraps the current map, which is never changed afterwards, so it keeps
            // showing the values as they were when it was taken.
            return Collections.unmodifiableMap(channels);
        }

        /**
         * Synchronized so that two setters each copy the latest map; without it one of the updates
         * could be lost. A null mnemonic is stored as a null value and the key stays in the map.
         */
        public synchronized void setChannel(@NotNull String curve, @Nullable String mnemonic) {
            final HashMap<String, String> map = new HashMap<>(this.channels);
            map.put(curve, mnemonic);
            this.channels = map;
        }

        public synchronized void setUnit(@NotNull String curve, @Nullable String unit) {
            final HashMap<String, String> map = new HashMap<>(this.units);
            map.put(curve, unit);
            this.units = map;
        }

        @Nullable
        public String getChannel(@NotNull String curve) {
            return channels.get(curve);
        }

        @Nullable
        public String getUnit(@NotNull String curve) {
            return units.get(curve);
        }

        @Override
        public String toString() {
            return LiveJson.toJson(this);
        }
    }
}
