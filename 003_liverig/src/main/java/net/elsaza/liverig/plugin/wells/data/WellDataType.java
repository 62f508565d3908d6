/*
 * Kind of well data a dataset holds; it selects the processor.
 */
package net.elsaza.liverig.plugin.wells.data;

public enum WellDataType {
    PLANNING, EXECUTION
}
