package net.elsaza.liverig.plugin.healthcheck;

import net.elsaza.live.Live;
import net.elsaza.live.SettingsNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the health-check settings under the home settings at healthcheck/config and hands every
 * change to the two collector monitors.
 */
public class HealthcheckConfigHolder {
    private static final String HEALTHCHECK = "healthcheck";
    private static final String CONFIG = "config";

    @NotNull
    private final SettingsNode settingsNode;
    @NotNull
    private final CollectorDiskSpaceMonitor diskSpaceMonitor;
    @NotNull
    private final CollectorStatsMonitor statsMonitor;

    public HealthcheckConfigHolder(@NotNull Live live, @NotNull CollectorDiskSpaceMonitor diskSpaceMonitor, @NotNull CollectorStatsMonitor statsMonitor) {
        this.settingsNode = live.settings().home().cd(HEALTHCHECK).cd(CONFIG);
        this.diskSpaceMonitor = diskSpaceMonitor;
        this.statsMonitor = statsMonitor;
    }

    /**
     * Absent stored settings give a config with every check off, so callers never get null.
     */
    @NotNull
    public HealthcheckConfig getConfig() {
        HealthcheckConfig config = settingsNode.get(HealthcheckConfig.class);
        return config != null ? config : new HealthcheckConfig();
    }

    /**
     * A null value clears the stored settings. The monitors get the config as read back, so they
     * see what a later getConfig returns.
     */
    public synchronized void setConfig(@Nullable HealthcheckConfig config) {
        settingsNode.set(config);
        HealthcheckConfig current = getConfig();
        diskSpaceMonitor.setConfig(current);
        statsMonitor.setConfig(current);
    }
}
