/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: how settings are
 * written: whether a change is logged (a null leaves the default, logged).
 */
package net.elsaza.live;

public class SettingsOptions {
    private Boolean log;

    public SettingsOptions enableLog(Boolean log) {
        this.log = log;
        return this;
    }

    /**
     * Writes are not buffered by the stand-in.
     */
    public SettingsOptions enableBuffer(Boolean buffer) {
        return this;
    }

    public boolean logEnabled() {
        return log == null || log;
    }
}
