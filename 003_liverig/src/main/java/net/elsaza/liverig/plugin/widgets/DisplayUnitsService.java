/*
 * Looks up display unit sets by id under the display-units node of the plugin's home settings.
 */
package net.elsaza.liverig.plugin.widgets;

import net.elsaza.live.SettingsNode;
import net.elsaza.live.SettingsRoot;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The display unit sets, kept in the plugin's settings under display-units/ID.
 */
public class DisplayUnitsService {
    private static final String DISPLAY_UNITS = "display-units";

    @NotNull
    private final SettingsNode node;

    public DisplayUnitsService(@NotNull SettingsRoot settings) {
        // The node is resolved once here; each get then steps one level further down, to the id.
        this.node = settings.home().cd(DISPLAY_UNITS);
    }

    @Nullable
    public DisplayUnit get(String id) {
        return node.cd(id).get(DisplayUnit.class);
    }
}
