package net.elsaza.liverig.plugin.wells.depth;

import net.elsaza.liverig.plugin.wells.drilling.DrillingCalcParametersService;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies the query text for an event type, a description, and whether the query may run under
 * the current drilling calc parameters.
 */
interface QueryStrategy {
    @NotNull
    String getDescription();

    @NotNull
    String query(@NotNull String eventType);

    boolean isEnabled(@NotNull DrillingCalcParametersService drillingCalcParametersService);
}
