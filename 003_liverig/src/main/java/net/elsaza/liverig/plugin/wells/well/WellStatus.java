/*
 * Lifecycle states for a well; setup creates new wells as ACTIVE.
 */
package net.elsaza.liverig.plugin.wells.well;

public enum WellStatus {
    PLANNED,
    ACTIVE,
    FINISHED
}
