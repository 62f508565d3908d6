/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: where an extension
 * type is listed.
 */
package net.elsaza.live;

public enum ExtensionArea {
    INTEGRATION, CUSTOMIZATION
}
