/*
 * Holds one drilling fluid's description as a mutable bean of free-text fields, numeric properties
 * stored as nullable Double values, and two Boolean flags, each behind a plain getter and setter.
 * The setters do no validation, so any value passes through unchanged, including null, negative
 * numbers or NaN. The numbers carry no unit themselves. The nested Units class keeps one unit
 * string per numeric property, matched by field name. DrillingSection stores a single Units object
 * per section for all of its fluids, not one per fluid. The active flag is the only field whose
 * getter changes the stored value.
 */
package net.elsaza.liverig.plugin.wells.well.intervention.drilling_sections;

import org.jetbrains.annotations.Nullable;

/**
 * Every field starts null because no constructor or initializer sets one, so a new instance
 * reports null from every getter except getActive.
 */
public class DrillingFluid extends BeginDated {

    @Nullable
    private String name;

    @Nullable
    private String type;

    /**
     * Read this together with the section's Units.getDensity, because the Double alone does not
     * say what scale the number is in.
     */
    @Nullable
    private Double density;

    /**
     * There is no default here, so getCompressible returns null when unset, unlike the active
     * flag.
     */
    @Nullable
    private Boolean compressible;

    /**
     * The rheological fields and the yield point are independent; nothing in this class computes
     * one from another or requires them to be set together.
     */
    @Nullable
    private Double rheological_power_law_exponent;

    @Nullable
    private Double rheological_flow_consistency_index;

    /**
     * The four concentration fields are stored exactly as given, and this class does not check
     * their range.
     */
    @Nullable
    private Double oil_concentration;

    @Nullable
    private Double water_concentration;

    @Nullable
    private Double solids_concentration;

    @Nullable
    private Double salt_concentration;

    /**
     * Salt type is text, so Units has no entry for it.
     */
    @Nullable
    private String salt_type;

    /**
     * This is stored as a nullable Boolean, but getActive maps null to false, so callers cannot
     * tell whether the flag was ever set.
     */
    @Nullable
    private Boolean active;

    @Nullable
    private String complements;

    @Nullable
    private String observations;

    @Nullable
    private Double rheological_yield_point;

    @Nullable
    private Double specific_head;

    @Nullable
    private Double thermal_conductivity;

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String getType() {
        return type;
    }

    public void setType(@Nullable String type) {
        this.type = type;
    }

    @Nullable
    public Double getDensity() {
        return density;
    }

    public void setDensity(@Nullable Double density) {
        this.density = density;
    }

    @Nullable
    public Boolean getCompressible() {
        return compressible;
    }

    public void setCompressible(@Nullable Boolean compressible) {
        this.compressible = compressible;
    }

    @Nullable
    public Double getRheological_power_law_exponent() {
        return rheological_power_law_exponent;
    }

    public void setRheological_power_law_exponent(@Nullable Double rheological_power_law_exponent) {
        this.rheological_power_law_exponent = rheological_power_law_exponent;
    }

    @Nullable
    public Double getRheological_flow_consistency_index() {
        return rheological_flow_consistency_index;
    }

    public void setRheological_flow_consistency_index(@Nullable Double rheological_flow_consistency_index) {
        this.rheological_flow_consistency_index = rheological_flow_consistency_index;
    }

    @Nullable
    public Double getOil_concentration() {
        return oil_concentration;
    }

    public void setOil_concentration(@Nullable Double oil_concentration) {
        this.oil_concentration = oil_concentration;
    }

    @Nullable
    public Double getWater_concentration() {
        return water_concentration;
    }

    public void setWater_concentration(@Nullable Double water_concentration) {
        this.water_concentration = water_concentration;
    }

    @Nullable
    public Double getSolids_concentration() {
        return solids_concentration;
    }

    public void setSolids_concentration(@Nullable Double solids_concentration) {
        this.solids_concentration = solids_concentration;
    }

    @Nullable
    public Double getSalt_concentration() {
        return salt_concentration;
    }

    public void setSalt_concentration(@Nullable Double salt_concentration) {
        this.salt_concentration = salt_concentration;
    }

    @Nullable
    public String getSalt_type() {
        return salt_type;
    }

    public void setSalt_type(@Nullable String salt_type) {
        this.salt_type = salt_type;
    }

    /**
     * Never returns null: an unset flag reads as false, so setActive(null) and setActive(false)
     * give the same result, and only a stored true reads as true.
     */
    public Boolean getActive() {
        return (active != null) ? active : false;
    }

    public void setActive(@Nullable Boolean active) {
        this.active = active;
    }

    @Nullable
    public String getComplements() {
        return complements;
    }

    public void setComplements(@Nullable String complements) {
        this.complements = complements;
    }

    @Nullable
    public String getObservations() {
        return observations;
    }

    public void setObservations(@Nullable String observations) {
        this.observations = observations;
    }

    @Nullable
    public Double getRheological_yield_point() {
        return rheological_yield_point;
    }

    public void setRheological_yield_point(@Nullable Double rheological_yield_point) {
        this.rheological_yield_point = rheological_yield_point;
    }

    @Nullable
    public Double getSpecific_head() {
        return specific_head;
    }

    public void setSpecific_head(@Nullable Double specific_head) {
        this.specific_head = specific_head;
    }

    @Nullable
    public Double getThermal_conductivity() {
        return thermal_conductivity;
    }

    public void setThermal_conductivity(@Nullable Double thermal_conductivity) {
        this.thermal_conductivity = thermal_conductivity;
    }

    /**
     * Holds unit labels for the ten numeric properties, one String per Double field of the outer
     * class with the same name; the text fields and the two Boolean flags have no entry. An
     * instance is not linked to any one DrillingFluid: DrillingSection.DrillingSectionUnits holds
     * one per section, so every fluid in that section shares the same labels.
     */
    public static class Units {
        @Nullable
        private String density;

        @Nullable
        private String rheological_power_law_exponent;

        @Nullable
        private String rheological_flow_consistency_index;

        @Nullable
        private String oil_concentration;

        @Nullable
        private String water_concentration;

        @Nullable
        private String solids_concentration;

        @Nullable
        private String salt_concentration;

        @Nullable
        private String rheological_yield_point;

        @Nullable
        private String specific_head;

        @Nullable
        private String thermal_conductivity;

        /**
         * An unset label stays null; no default unit string is filled in.
         */
        @Nullable
        public String getDensity() {
            return density;
        }

        public void setDensity(@Nullable String density) {
            this.density = density;
        }

        @Nullable
        public String getRheological_power_law_exponent() {
            return rheological_power_law_exponent;
        }

        public void setRheological_power_law_exponent(@Nullable String rheological_power_law_exponent) {
            this.rheological_power_law_exponent = rheological_power_law_exponent;
        }

        @Nullable
        public String getRheological_flow_consistency_index() {
            return rheological_flow_consistency_index;
        }

        public void setRheological_flow_consistency_index(@Nullable String rheological_flow_consistency_index) {
            this.rheological_flow_consistency_index = rheological_flow_consistency_index;
        }

        @Nullable
        public String getOil_concentration() {
            return oil_concentration;
        }

        public void setOil_concentration(@Nullable String oil_concentration) {
            this.oil_concentration = oil_concentration;
        }

        @Nullable
        public String getWater_concentration() {
            return water_concentration;
        }

        public void setWater_concentration(@Nullable String water_concentration) {
            this.water_concentration = water_concentration;
        }

        @Nullable
        public String getSolids_concentration() {
            return solids_concentration;
        }

        public void setSolids_concentration(@Nullable String solids_concentration) {
            this.solids_concentration = solids_concentration;
        }

        @Nullable
        public String getSalt_concentration() {
            return salt_concentration;
        }

        public void setSalt_concentration(@Nullable String salt_concentration) {
            this.salt_concentration = salt_concentration;
        }

        @Nullable
        public String getRheological_yield_point() {
            return rheological_yield_point;
        }

        public void setRheological_yield_point(@Nullable String rheological_yield_point) {
            this.rheological_yield_point = rheological_yield_point;
        }

        @Nullable
        public String getSpecific_head() {
            return specific_head;
        }

        public void setSpecific_head(@Nullable String specific_head) {
            this.specific_head = specific_head;
        }

        @Nullable
        public String getThermal_conductivity() {
            return thermal_conductivity;
        }

        public void setThermal_conductivity(@Nullable String thermal_conductivity) {
            this.thermal_conductivity = thermal_conductivity;
        }
    }
}
