/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the Live an extension
 * instance gets; what it registers is undone when its handle closes.
 */
package net.elsaza.live;

public interface PrefixedLive extends Live {
}
