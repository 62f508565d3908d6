/*
 * Plain data holder for a rig's BOP figures, kept as the BOPInfo field of RigAttributesView. Each
 * value field, numeric ones included, is a nullable String with no parsing, range check or unit
 * conversion, so whatever text is set comes back unchanged. The nested Units object carries one
 * unit label per measured field under the same name, so a value and its unit are read as a pair.
 * The model field has no unit entry. Getters and setters only read or assign their field, with no
 * side effects and no required call order.
 */
package net.elsaza.liverig.plugin.wells.rig.attributes;

import org.jetbrains.annotations.Nullable;

public class BOPInfo {
    /**
     * The only value field here without a counterpart in Units.
     */
    @Nullable
    private String model;

    /**
     * Its unit is units.maxPressure. A figure such as "5000" is kept as text, so a caller that
     * needs a number must parse it and handle text that is not numeric.
     */
    @Nullable
    private String maxPressure;

    @Nullable
    private String annularPreventerMaxPressure;

    /**
     * Weight and height fields are independent strings with independent unit labels, so each can
     * use a different unit.
     */
    @Nullable
    private String floatingStackBOPWeight;

    @Nullable
    private String BOPStackHeight;

    @Nullable
    private String LMRPFloatingWeight;

    @Nullable
    private String LMRPFloatingHeight;

    /**
     * Null when no labels were supplied; then no measured value has a unit to read. A non-null
     * Units may still leave single labels null.
     */
    @Nullable
    private Units units;

    @Nullable
    public String getModel() {
        return model;
    }

    public void setModel(@Nullable String model) {
        this.model = model;
    }

    @Nullable
    public String getMaxPressure() {
        return maxPressure;
    }

    public void setMaxPressure(@Nullable String maxPressure) {
        this.maxPressure = maxPressure;
    }

    @Nullable
    public String getAnnularPreventerMaxPressure() {
        return annularPreventerMaxPressure;
    }

    public void setAnnularPreventerMaxPressure(@Nullable String annularPreventerMaxPressure) {
        this.annularPreventerMaxPressure = annularPreventerMaxPressure;
    }

    @Nullable
    public String getFloatingStackBOPWeight() {
        return floatingStackBOPWeight;
    }

    public void setFloatingStackBOPWeight(@Nullable String floatingStackBOPWeight) {
        this.floatingStackBOPWeight = floatingStackBOPWeight;
    }

    @Nullable
    public String getBOPStackHeight() {
        return BOPStackHeight;
    }

    public void setBOPStackHeight(@Nullable String BOPStackHeight) {
        this.BOPStackHeight = BOPStackHeight;
    }

    @Nullable
    public String getLMRPFloatingWeight() {
        return LMRPFloatingWeight;
    }

    public void setLMRPFloatingWeight(@Nullable String LMRPFloatingWeight) {
        this.LMRPFloatingWeight = LMRPFloatingWeight;
    }

    @Nullable
    public String getLMRPFloatingHeight() {
        return LMRPFloatingHeight;
    }

    public void setLMRPFloatingHeight(@Nullable String LMRPFloatingHeight) {
        this.LMRPFloatingHeight = LMRPFloatingHeight;
    }

    /**
     * Returns the stored Units instance itself, so changes made through it change this object.
     */
    @Nullable
    public Units getUnits() {
        return units;
    }

    public void setUnits(@Nullable Units units) {
        this.units = units;
    }

    /**
     * Labels only, with no values. Each field names the unit of the outer field with the same
     * name; for example, getUnits().getBOPStackHeight() labels getBOPStackHeight(). The two halves
     * are set separately, so a value can lack a unit and a unit can exist without a value.
     */
    public static class Units {
        @Nullable
        private String maxPressure;

        @Nullable
        private String annularPreventerMaxPressure;

        @Nullable
        private String floatingStackBOPWeight;

        @Nullable
        private String BOPStackHeight;

        @Nullable
        private String LMRPFloatingWeight;

        @Nullable
        private String LMRPFloatingHeight;

        @Nullable
        public String getMaxPressure() {
            return maxPressure;
        }

        public void setMaxPressure(@Nullable String maxPressure) {
            this.maxPressure = maxPressure;
        }

        @Nullable
        public String getAnnularPreventerMaxPressure() {
            return annularPreventerMaxPressure;
        }

        public void setAnnularPreventerMaxPressure(@Nullable String annularPreventerMaxPressure) {
            this.annularPreventerMaxPressure = annularPreventerMaxPressure;
        }

        @Nullable
        public String getFloatingStackBOPWeight() {
            return floatingStackBOPWeight;
        }

        public void setFloatingStackBOPWeight(@Nullable String floatingStackBOPWeight) {
            this.floatingStackBOPWeight = floatingStackBOPWeight;
        }

        @Nullable
        public String getBOPStackHeight() {
            return BOPStackHeight;
        }

        public void setBOPStackHeight(@Nullable String BOPStackHeight) {
            this.BOPStackHeight = BOPStackHeight;
        }

        @Nullable
        public String getLMRPFloatingWeight() {
            return LMRPFloatingWeight;
        }

        public void setLMRPFloatingWeight(@Nullable String LMRPFloatingWeight) {
            this.LMRPFloatingWeight = LMRPFloatingWeight;
        }

        @Nullable
        public String getLMRPFloatingHeight() {
            return LMRPFloatingHeight;
        }

        /**
         * A new measured field in the outer class needs its own entry here if it is to carry a
         * unit.
         */
        public void setLMRPFloatingHeight(@Nullable String LMRPFloatingHeight) {
            this.LMRPFloatingHeight = LMRPFloatingHeight;
        }
    }
}
