/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: creates an extension
 * instance on its own PrefixedLive, undoing what it registered if the creation fails.
 */
package net.elsaza.live;

import net.elsaza.live.host.HostLive;

public class SafeElement {
    public static ElementHandle create(Live live, ExtensionQualifier qualifier, Factory factory) throws Exception {
        HostLive prefixed = ((HostLive) live).prefixed(qualifier);
        try {
            return factory.create(prefixed, qualifier);
        } catch (Exception | Error e) {
            prefixed.undoAll();
            throw e;
        }
    }

    @FunctionalInterface
    public interface Factory {
        ElementHandle create(PrefixedLive live, ExtensionQualifier qualifier) throws Exception;
    }
}
