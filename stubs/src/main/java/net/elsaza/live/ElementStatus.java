/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: whether an element is
 * valid.
 */
package net.elsaza.live;

public enum ElementStatus {
    VALID, INVALID
}
