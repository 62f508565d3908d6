/*
 * String keys naming the fields of a live event: the adjusted index timestamp, depth value,
 * mnemonic, well name and value.
 */
package net.elsaza.liverig.plugin.wells.live;

public class Events {

    public static final String ADJUSTED_INDEX_TIMESTAMP = "adjusted_index_timestamp";
    public static final String DEPTH_VALUE = "depth_value";
    public static final String MNEMONIC = "mnemonic";
    public static final String WELL_NAME = "well_name";
    public static final String VALUE = "value";
}
