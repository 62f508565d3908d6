/*
 * A query strategy that reads the bit depth channel's value and unit of measure as data and uom,
 * keeping only rows where both are present. It is enabled only when bit depth is configured to
 * update hole depth.
 */
package net.elsaza.liverig.plugin.wells.depth;

import net.elsaza.liverig.plugin.wells.drilling.DrillingCalcParametersService;

import org.jetbrains.annotations.NotNull;

class BitDepthQueryStrategy implements QueryStrategy {
    @Override
    public @NotNull String getDescription() {
        return "bit depth observer";
    }

    @Override
    public @NotNull String query(@NotNull String eventType) {
        return
                eventType + " mnemonic:@@channels.bit_depth => value# as data, uom => @filter data != null and uom != null";
    }

    @Override
    public boolean isEnabled(@NotNull DrillingCalcParametersService drillingCalcParametersService) {
        return drillingCalcParametersService.isBitDepthUpdateHoleDepth();
    }
}
