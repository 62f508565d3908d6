/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: what a user may see.
 * The stand-in keeps no perspective membership, so every perspective is visible.
 */
package net.elsaza.live.util;

import net.elsaza.live.model.Perspective;
import net.elsaza.live.model.User;

public class UserVisibility {
    private final User user;

    public UserVisibility(User user) {
        this.user = user;
    }

    public boolean canView(Perspective perspective) {
        return true;
    }
}
