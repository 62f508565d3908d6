/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: who may see a
 * dashboard.
 */
package net.elsaza.live.model;

public enum VisibilityStatus {
    PUBLIC
}
