/*
 * A query strategy that reads depth_value and depth_uom as data and uom, keeping only rows where
 * both are present. It is enabled only when bit depth is not configured to update hole depth.
 */
package net.elsaza.liverig.plugin.wells.depth;

import net.elsaza.liverig.plugin.wells.drilling.DrillingCalcParametersService;

import org.jetbrains.annotations.NotNull;

class DepthValueQueryStrategy implements QueryStrategy {
    @Override
    public @NotNull String getDescription() {
        return "depth value observer";
    }

    @Override
    public @NotNull String query(@NotNull String eventType) {
        return eventType +
                " depth_value:* => depth_value# as data, depth_uom as uom=> @filter data != null and uom != null";
    }

    @Override
    public boolean isEnabled(@NotNull DrillingCalcParametersService drillingCalcParametersService) {
        // Exactly the inverse of BitDepthQueryStrategy.isEnabled.
        return !drillingCalcParametersService.isBitDepthUpdateHoleDepth();
    }
}
