/*
 * Describes how an observer labels, aggregates, keys and filters depth states.
 */
package net.elsaza.liverig.plugin.wells.depth;

import net.elsaza.liverig.plugin.assets.StateEntry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface StateStrategy {
    @NotNull
    String getDescription(@NotNull String id);

    @NotNull
    String getQueryAggregation();

    @NotNull
    String getKey();

    /**
     * By default every new entry replaces the stored one. WellStateStrategy narrows this to rising
     * depths or unit changes.
     */
    default boolean shouldUpdate(@NotNull StateEntry newEntry, @Nullable StateEntry oldEntry){return true;}
}
