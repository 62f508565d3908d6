/*
 * How a dataset's first column is indexed: by time or by depth.
 */
package net.elsaza.liverig.plugin.wells.data;

public enum WellIndexType {
    TIME, DEPTH
}
