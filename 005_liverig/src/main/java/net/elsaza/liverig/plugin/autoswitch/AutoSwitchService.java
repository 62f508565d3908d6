/*
 * Keeps the auto-switch parameters in the settings node auto-switch/config under the settings
 * home, and answers flag queries from that node.
 */
package net.elsaza.liverig.plugin.autoswitch;

import net.elsaza.live.Live;
import net.elsaza.live.SettingsNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AutoSwitchService {
    private static final String AUTOSWICTH = "auto-switch";
    private static final String CONFIG = "config";

    private final SettingsNode settingsNode;


    public AutoSwitchService(@NotNull Live live) {
        this.settingsNode = live.settings().home().cd(AUTOSWICTH).cd(CONFIG);
    }

    @NotNull
    public AutoSwitchParameters getConfig() {
        // The node is read on every call, so a change made through setConfig applies to the next
        // query. A null result yields the defaults, with switching and annotations on.
        AutoSwitchParameters autoSwitchParameters = settingsNode.get(AutoSwitchParameters.class);
        return autoSwitchParameters != null ? autoSwitchParameters : new AutoSwitchParameters();
    }

    public synchronized void setConfig(@Nullable AutoSwitchParameters drillingCalcParameters) {
        settingsNode.set(drillingCalcParameters);
    }

    public boolean isDisable() {
        return this.getConfig().isDisable();
    }

    public boolean shouldCreateAnnotation() {
        return this.getConfig().shouldCreateAnnotation();
    }
}
