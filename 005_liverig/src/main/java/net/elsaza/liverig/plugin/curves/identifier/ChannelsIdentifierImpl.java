/*
 * Backs the ChannelsIdentifier operations with a Config saved in the plugin's "config" settings
 * node. The constructor loads the stored Config or creates an empty one. Every setter changes only
 * the in-memory Config, and nothing reaches the settings node until save() writes the whole object
 * back.
 */
package net.elsaza.liverig.plugin.curves.identifier;

import java.util.Map;

import net.elsaza.live.Live;
import net.elsaza.live.SettingsNode;
import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChannelsIdentifierImpl implements ChannelsIdentifier {

    @NotNull
    private final SettingsNode settingsNode;
    @NotNull
    private final Config config;

    /**
     * Navigates home, then the plugin node, then "config"; on first run the node holds no Config,
     * so an empty one is created and written straight away.
     */
    ChannelsIdentifierImpl(@NotNull Live live, String plugin) {
        settingsNode = live.settings().home().cd(plugin).cd("config");

        final Config config = (Config) settingsNode.get(Config.class);
        if (config == null) {
            this.config = new Config();
            settingsNode.set(this.config);
        } else {
            this.config = config;
        }
    }

    @NotNull
    @Override
    public Config getConfig() {
        return this.config;
    }

    @Override
    @Nullable
    public String getUnit(String curve) {
        return getConfig().getUnit(curve);
    }

    @Override
    public void save() {
        settingsNode.set(getConfig());
    }

    @Override
    @Nullable
    public Map<String, String> getConfiguredChannels() {
        return getConfig().getConfiguredChannels();
    }

    @Override
    @Nullable
    public String getChannel(@NotNull String curve) {
        return getConfig().getChannel(curve);
    }

    @Override
    public void setChannel(@NotNull String curve, @Nullable String mnemonic) {
        getConfig().setChannel(curve, mnemonic);
    }

    @Override
    public void setUnit(@NotNull String curve, @Nullable String unit) {
        getConfig().setUnit(curve, unit);
    }

    /**
     * Without override this throws if the curve already has a non-empty mnemonic; an empty string
     * counts as unset, so it can be replaced.
     */
    @Override
    public void setChannel(@NotNull String curve, @Nullable String mnemonic, boolean override) throws RuntimeException {
        if (!override && !Strings.isNullOrEmpty(getChannel(curve)))
            throw new RuntimeException("Channel already exists.");
        setChannel(curve, mnemonic);
    }

    /**
     * Writes only when the current mnemonic is null or empty. Called with a null mnemonic, it
     * records the key with no channel and leaves any existing choice alone.
     */
    @Override
    public void setChannelIfNotFound(@NotNull String curve, @Nullable String mnemonic) {
        if (Strings.isNullOrEmpty(getChannel(curve)))
            setChannel(curve, mnemonic);
    }
}
