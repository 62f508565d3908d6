/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the result of testing
 * an extension config.
 */
package net.elsaza.live;

public enum ElementState {
    OK
}
