/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: helpers for plugins.
 */
package net.elsaza.live.util;

import net.elsaza.live.Live;

public class PluginUtils {
    /**
     * Sets up the plugin's default web pages; the stand-in serves no pages, only the services
     * added through Live.web().
     */
    public static void defaultWebSetup(Live live) {
    }
}
