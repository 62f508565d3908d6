/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: what an extension
 * does.
 */
package net.elsaza.live;

import java.util.EnumSet;
import java.util.Set;

public enum ExtensionRole {
    INPUT, OUTPUT, UI;

    public Set<ExtensionRole> asSet() {
        return EnumSet.of(this);
    }
}
