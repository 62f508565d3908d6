/*
 * Supplies the rig side of depth tracking: a description label, the per-minute query aggregation
 * and the measured_depth state key.
 */
package net.elsaza.liverig.plugin.wells.depth;

import org.jetbrains.annotations.NotNull;

class RigStateStrategy implements StateStrategy {

    @Override
    public @NotNull String getDescription(@NotNull String id) {
        return "rig " + id;
    }

    @Override
    public @NotNull String getQueryAggregation() {
        // Keeps the last data and unit pair each minute, whereas WellStateStrategy keeps the
        // greatest by data.
        return "=> expand last((data as data, uom as uom)) every minute";
    }

    @Override
    public @NotNull String getKey() {
        return "measured_depth";
    }
}
