/*
 * Models one drilling section of an intervention: an id, lists of well bores, drill strings, BHAs,
 * fluids and operations, and one units holder with unit labels per element type. The list getters
 * return an empty list when the field is null, so callers can iterate without null checks.
 * DrillingSectionPartService walks the drill strings through these getters during its tool-joint
 * pass. equals and hashCode use the stored fields rather than those getters.
 */
package net.elsaza.liverig.plugin.wells.well.intervention.drilling_sections;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DrillingSection {

    @Nullable
    private String id;

    @Nullable
    private List<WellBore> well_bores;

    @Nullable
    private List<DrillString> drill_strings;

    @Nullable
    private List<BHA> BHAs;

    @Nullable
    private List<DrillingFluid> drilling_fluids;

    @Nullable
    private List<Operation> operations;

    @Nullable
    private DrillingSectionUnits units;

    @Nullable
    public String getId() {
        return id;
    }

    public void setId(@NotNull String id) {
        this.id = id;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it land in this section.
     * A null field yields Collections.emptyList(), which is immutable and is not stored.
     */
    @NotNull
    public List<WellBore> getWell_bores() {
        return well_bores != null ? well_bores : Collections.emptyList();
    }

    public void setWell_bores(@Nullable List<WellBore> well_bores) {
        this.well_bores = well_bores;
    }

    @NotNull
    public List<DrillString> getDrill_strings() {
        return drill_strings != null ? drill_strings : Collections.emptyList();
    }

    public void setDrill_strings(@Nullable List<DrillString> drill_strings) {
        this.drill_strings = drill_strings;
    }

    @NotNull
    public List<BHA> getBHAs() {
        return BHAs != null ? BHAs : Collections.emptyList();
    }

    public void setBHAs(@Nullable List<BHA> BHAs) {
        this.BHAs = BHAs;
    }

    @NotNull
    public List<DrillingFluid> getDrilling_fluids() {
        return drilling_fluids != null ? drilling_fluids : Collections.emptyList();
    }

    public void setDrilling_fluids(@Nullable List<DrillingFluid> drilling_fluids) {
        this.drilling_fluids = drilling_fluids;
    }

    @NotNull
    public List<Operation> getOperations() {
        return operations != null ? operations : Collections.emptyList();
    }

    public void setOperations(@Nullable List<Operation> operations) {
        this.operations = operations;
    }

    /**
     * A null field yields a fresh DrillingSectionUnits on each call, and it is never stored, so
     * setters called on that object are lost; use setUnits to keep units.
     */
    @NotNull
    public DrillingSectionUnits getUnits() {
        return units != null ? units : new DrillingSectionUnits();
    }

    public void setUnits(@Nullable DrillingSectionUnits units) {
        this.units = units;
    }


    /**
     * Compares raw fields, so a section whose list field is null is not equal to one holding an
     * empty list, even though both getters return an empty list. Elements are compared with their
     * own equals; WellBore and DrillingSectionUnits declare none, so those compare by reference.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DrillingSection that = (DrillingSection) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(well_bores, that.well_bores) &&
                Objects.equals(drill_strings, that.drill_strings) &&
                Objects.equals(BHAs, that.BHAs) &&
                Objects.equals(drilling_fluids, that.drilling_fluids) &&
                Objects.equals(operations, that.operations) &&
                Objects.equals(units, that.units);
    }

    /**
     * Hashes the same seven fields that equals compares, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, well_bores, drill_strings, BHAs, drilling_fluids, operations, units);
    }

    /**
     * Holds one Units object per element type, with no entry for operations. The fields have no
     * default, so each getter may return null.
     */
    public static class DrillingSectionUnits {

        private WellBore.Units well_bores;

        private DrillString.Units drill_strings;

        private BHA.Units BHAs;

        private DrillingFluid.Units drilling_fluids;

        public WellBore.Units getWell_bores() {
            return well_bores;
        }

        public void setWell_bores(WellBore.Units well_bores) {
            this.well_bores = well_bores;
        }

        public DrillString.Units getDrill_strings() {
            return drill_strings;
        }

        public void setDrill_strings(DrillString.Units drill_strings) {
            this.drill_strings = drill_strings;
        }

        public BHA.Units getBHAs() {
            return BHAs;
        }

        public void setBHAs(BHA.Units BHAs) {
            this.BHAs = BHAs;
        }

        public DrillingFluid.Units getDrilling_fluids() {
            return drilling_fluids;
        }

        public void setDrilling_fluids(DrillingFluid.Units drilling_fluids) {
            this.drilling_fluids = drilling_fluids;
        }
    }
}
