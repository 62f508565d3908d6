/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the roots of the
 * settings tree, a tree of JSON values by "/" path.
 */
package net.elsaza.live;

public interface SettingsRoot {
    /**
     * The settings as seen by another plugin.
     */
    SettingsRoot as(String plugin);

    /**
     * The plugin's own subtree.
     */
    SettingsNode home();

    SettingsNode root();

    SettingsNode shared();

    SettingsNode privateUser(Integer userId);
}
