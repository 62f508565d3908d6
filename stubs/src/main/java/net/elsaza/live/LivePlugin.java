/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a plugin the host
 * starts with its Live.
 */
package net.elsaza.live;

public interface LivePlugin {
    void start(Live live) throws Exception;
}
