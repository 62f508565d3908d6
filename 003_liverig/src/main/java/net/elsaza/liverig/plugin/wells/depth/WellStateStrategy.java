package net.elsaza.liverig.plugin.wells.depth;

import net.elsaza.liverig.plugin.assets.StateEntry;
import com.google.common.base.Strings;
import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class WellStateStrategy implements StateStrategy {

    @Override
    public @NotNull String getDescription(@NotNull String id) {
        return "well " + id;
    }

    @Override
    public @NotNull String getQueryAggregation() {
        // Takes the pair with the greatest data each minute, so within a minute a smaller reading
        // never wins.
        return "=> expand greatest((data,uom),data) every minute";
    }

    @Override
    public @NotNull String getKey() {
        return "hole_depth";
    }

    // Hole depth only grows: accept a new value if the unit changed or the depth increased.
    @Override
    public boolean shouldUpdate(@NotNull StateEntry newEntry, @Nullable StateEntry oldEntry) {
        // First entry for an asset is always stored, unless its number is NaN.
        if (oldEntry == null)
            return !Double.valueOf(Double.NaN).equals(Type.NUMBER.cast(newEntry.getData()));

        String newEntryUom = newEntry.getUom();
        Double newEntryData = Type.NUMBER.cast(newEntry.getData());
        Double oldEntryData = Type.NUMBER.cast(oldEntry.getData());

        // A missing or NaN number or an empty unit never replaces a stored entry.
        if (newEntryData == null || newEntryData.isNaN() || Strings.isNullOrEmpty(newEntryUom))
            return false;

        // Depths in different units cannot be compared, so a unit change is accepted even if the
        // number is smaller, e.g. 3000 m replacing 9800 ft.
        if (!newEntryUom.equals(oldEntry.getUom()))
            return true;

        // NaN is rejected, and the stored value is replaced only when strictly greater; an equal
        // depth is not rewritten. A stored entry with no number is always replaced.
        return oldEntryData == null || !Double.isNaN(newEntryData) && oldEntryData < newEntryData;
    }
}
