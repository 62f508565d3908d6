/*
 * Descriptive data for a rig, stored as the description inside RigAttributesView. It extends
 * BaseDescription, and the name that RigAttributesUpdater reads and writes is inherited from
 * there, since it is not declared here. Each value field is a nullable String stored as given,
 * with no parsing, range check or unit conversion. The nested Units object holds a unit label for
 * each measured field under the same name; type, company and extra have no unit entry. Accessors
 * only read or assign their field and need no call order.
 */
package net.elsaza.liverig.plugin.wells.rig.attributes;

import java.util.Map;

import net.elsaza.liverig.plugin.wells.well.attributes.BaseDescription;

import org.jetbrains.annotations.Nullable;

public class RigDescription extends BaseDescription {
    /**
     * Free text with no Units counterpart; no set of allowed values is enforced here.
     */
    @Nullable
    private String type;

    /**
     * Free text like type, with no unit entry.
     */
    @Nullable
    private String company;

    /**
     * First of the measured fields. From here down to maximumRiserDepth, each has a same-named
     * entry in Units, so getUnits().getAirGap() labels getAirGap().
     */
    @Nullable
    private String airGap;

    @Nullable
    private String maxWaterDepth;

    @Nullable
    private String maxDrilledDepth;

    @Nullable
    private String derrickHeight;

    @Nullable
    private String derrickBase;

    @Nullable
    private String rotaryTableCapacity;

    @Nullable
    private String rotaryTableMaxTorque;

    /**
     * Stored as text like the other fields, so no numeric format is enforced. It also has its own
     * unit entry in Units.
     */
    @Nullable
    private String mudPumps;

    /**
     * The two pressure fields, this one and pumpMaxPressure, are independent strings; nothing here
     * checks one against the other.
     */
    @Nullable
    private String maxMudPumpsSystemPressure;

    @Nullable
    private String topDriveWeight;

    @Nullable
    private String topDriveMaxTorque;

    @Nullable
    private String topDriveCapacity;

    @Nullable
    private String pumpMaxPressure;

    @Nullable
    private String travellingBlockCapacity;

    @Nullable
    private String travellingBlockWeight;

    @Nullable
    private String riserDiameter;

    /**
     * Paired with Units.maximumRiserDepth; the value and its label are set separately.
     */
    @Nullable
    private String maximumRiserDepth;

    /**
     * Null when no labels were supplied; then every measured value is unitless to a reader. A
     * non-null Units may still leave single labels null.
     */
    @Nullable
    private Units units;

    /**
     * Holds keys that have no dedicated field. Values are typed Object, so entries can be nested
     * structures. The map may be null as well as empty, and readers must handle both.
     */
    @Nullable
    private Map<String, Object> extra;

    @Nullable
    public String getMaximumRiserDepth() {
        return maximumRiserDepth;
    }

    public void setMaximumRiserDepth(@Nullable String maximumRiserDepth) {
        this.maximumRiserDepth = maximumRiserDepth;
    }

    /**
     * Returns the stored map itself, not a copy, so changes through it change this description.
     */
    @Nullable
    public Map<String, Object> getExtra() {
        return extra;
    }

    /**
     * Keeps the caller's map reference, so later changes the caller makes to that map show up
     * here.
     */
    public void setExtra(@Nullable Map<String, Object> extra) {
        this.extra = extra;
    }

    @Nullable
    public String getType() {
        return type;
    }

    public void setType(@Nullable String type) {
        this.type = type;
    }

    @Nullable
    public String getCompany() {
        return company;
    }

    public void setCompany(@Nullable String company) {
        this.company = company;
    }

    @Nullable
    public String getAirGap() {
        return airGap;
    }

    public void setAirGap(@Nullable String airGap) {
        this.airGap = airGap;
    }

    @Nullable
    public String getMaxWaterDepth() {
        return maxWaterDepth;
    }

    public void setMaxWaterDepth(@Nullable String maxWaterDepth) {
        this.maxWaterDepth = maxWaterDepth;
    }

    @Nullable
    public String getMaxDrilledDepth() {
        return maxDrilledDepth;
    }

    public void setMaxDrilledDepth(@Nullable String maxDrilledDepth) {
        this.maxDrilledDepth = maxDrilledDepth;
    }

    @Nullable
    public String getDerrickHeight() {
        return derrickHeight;
    }

    public void setDerrickHeight(@Nullable String derrickHeight) {
        this.derrickHeight = derrickHeight;
    }

    @Nullable
    public String getDerrickBase() {
        return derrickBase;
    }

    public void setDerrickBase(@Nullable String derrickBase) {
        this.derrickBase = derrickBase;
    }

    /**
     * Capacity and torque of the rotary table are separate strings with separate unit labels, so
     * they need not share a unit.
     */
    @Nullable
    public String getRotaryTableCapacity() {
        return rotaryTableCapacity;
    }

    public void setRotaryTableCapacity(@Nullable String rotaryTableCapacity) {
        this.rotaryTableCapacity = rotaryTableCapacity;
    }

    @Nullable
    public String getRotaryTableMaxTorque() {
        return rotaryTableMaxTorque;
    }

    public void setRotaryTableMaxTorque(@Nullable String rotaryTableMaxTorque) {
        this.rotaryTableMaxTorque = rotaryTableMaxTorque;
    }

    @Nullable
    public String getMudPumps() {
        return mudPumps;
    }

    public void setMudPumps(@Nullable String mudPumps) {
        this.mudPumps = mudPumps;
    }

    @Nullable
    public String getMaxMudPumpsSystemPressure() {
        return maxMudPumpsSystemPressure;
    }

    public void setMaxMudPumpsSystemPressure(@Nullable String maxMudPumpsSystemPressure) {
        this.maxMudPumpsSystemPressure = maxMudPumpsSystemPressure;
    }

    /**
     * The three top-drive values are independent, each with its own unit entry, so a weight and a
     * capacity may use different units.
     */
    @Nullable
    public String getTopDriveWeight() {
        return topDriveWeight;
    }

    public void setTopDriveWeight(@Nullable String topDriveWeight) {
        this.topDriveWeight = topDriveWeight;
    }

    @Nullable
    public String getTopDriveMaxTorque() {
        return topDriveMaxTorque;
    }

    public void setTopDriveMaxTorque(@Nullable String topDriveMaxTorque) {
        this.topDriveMaxTorque = topDriveMaxTorque;
    }

    @Nullable
    public String getTopDriveCapacity() {
        return topDriveCapacity;
    }

    public void setTopDriveCapacity(@Nullable String topDriveCapacity) {
        this.topDriveCapacity = topDriveCapacity;
    }

    @Nullable
    public String getPumpMaxPressure() {
        return pumpMaxPressure;
    }

    public void setPumpMaxPressure(@Nullable String pumpMaxPressure) {
        this.pumpMaxPressure = pumpMaxPressure;
    }

    /**
     * The two travelling-block values follow the same pattern: separate text and separate labels
     * in Units.
     */
    @Nullable
    public String getTravellingBlockCapacity() {
        return travellingBlockCapacity;
    }

    public void setTravellingBlockCapacity(@Nullable String travellingBlockCapacity) {
        this.travellingBlockCapacity = travellingBlockCapacity;
    }

    @Nullable
    public String getTravellingBlockWeight() {
        return travellingBlockWeight;
    }

    public void setTravellingBlockWeight(@Nullable String travellingBlockWeight) {
        this.travellingBlockWeight = travellingBlockWeight;
    }

    /**
     * Paired with maximumRiserDepth only by name; no relation between the two values is checked.
     */
    @Nullable
    public String getRiserDiameter() {
        return riserDiameter;
    }

    public void setRiserDiameter(@Nullable String riserDiameter) {
        this.riserDiameter = riserDiameter;
    }

    /**
     * Returns the stored Units instance itself, so edits through it change this description.
     */
    @Nullable
    public Units getUnits() {
        return units;
    }

    public void setUnits(@Nullable Units units) {
        this.units = units;
    }

    /**
     * Unit labels only, with no value data: one field per measured field of the outer class, under
     * the same name. It has no type, company or extra field. For example,
     * description.getUnits().getDerrickHeight() gives the label for
     * description.getDerrickHeight().
     */
    public static class Units {
        @Nullable
        private String airGap;

        @Nullable
        private String maxWaterDepth;

        @Nullable
        private String maxDrilledDepth;

        @Nullable
        private String derrickHeight;

        @Nullable
        private String derrickBase;

        @Nullable
        private String rotaryTableCapacity;

        @Nullable
        private String rotaryTableMaxTorque;

        @Nullable
        private String mudPumps;

        @Nullable
        private String maxMudPumpsSystemPressure;

        @Nullable
        private String topDriveWeight;

        @Nullable
        private String topDriveMaxTorque;

        @Nullable
        private String topDriveCapacity;

        @Nullable
        private String pumpMaxPressure;

        @Nullable
        private String travellingBlockCapacity;

        @Nullable
        private String travellingBlockWeight;

        @Nullable
        private String riserDiameter;

        @Nullable
        private String maximumRiserDepth;

        /**
         * Setting a label does not check that the outer value exists, so a label can stand without
         * a value.
         */
        @Nullable
        public String getMaximumRiserDepth() {
            return maximumRiserDepth;
        }

        public void setMaximumRiserDepth(@Nullable String maximumRiserDepth) {
            this.maximumRiserDepth = maximumRiserDepth;
        }

        @Nullable
        public String getAirGap() {
            return airGap;
        }

        public void setAirGap(@Nullable String airGap) {
            this.airGap = airGap;
        }

        @Nullable
        public String getMaxWaterDepth() {
            return maxWaterDepth;
        }

        public void setMaxWaterDepth(@Nullable String maxWaterDepth) {
            this.maxWaterDepth = maxWaterDepth;
        }

        @Nullable
        public String getMaxDrilledDepth() {
            return maxDrilledDepth;
        }

        public void setMaxDrilledDepth(@Nullable String maxDrilledDepth) {
            this.maxDrilledDepth = maxDrilledDepth;
        }

        @Nullable
        public String getDerrickHeight() {
            return derrickHeight;
        }

        public void setDerrickHeight(@Nullable String derrickHeight) {
            this.derrickHeight = derrickHeight;
        }

        @Nullable
        public String getDerrickBase() {
            return derrickBase;
        }

        public void setDerrickBase(@Nullable String derrickBase) {
            this.derrickBase = derrickBase;
        }

        @Nullable
        public String getRotaryTableCapacity() {
            return rotaryTableCapacity;
        }

        public void setRotaryTableCapacity(@Nullable String rotaryTableCapacity) {
            this.rotaryTableCapacity = rotaryTableCapacity;
        }

        @Nullable
        public String getRotaryTableMaxTorque() {
            return rotaryTableMaxTorque;
        }

        public void setRotaryTableMaxTorque(@Nullable String rotaryTableMaxTorque) {
            this.rotaryTableMaxTorque = rotaryTableMaxTorque;
        }

        @Nullable
        public String getMudPumps() {
            return mudPumps;
        }

        public void setMudPumps(@Nullable String mudPumps) {
            this.mudPumps = mudPumps;
        }

        /**
         * As in the outer class, the two pressure labels are independent and may name different
         * units.
         */
        @Nullable
        public String getMaxMudPumpsSystemPressure() {
            return maxMudPumpsSystemPressure;
        }

        public void setMaxMudPumpsSystemPressure(@Nullable String maxMudPumpsSystemPressure) {
            this.maxMudPumpsSystemPressure = maxMudPumpsSystemPressure;
        }

        @Nullable
        public String getTopDriveWeight() {
            return topDriveWeight;
        }

        public void setTopDriveWeight(@Nullable String topDriveWeight) {
            this.topDriveWeight = topDriveWeight;
        }

        @Nullable
        public String getTopDriveMaxTorque() {
            return topDriveMaxTorque;
        }

        public void setTopDriveMaxTorque(@Nullable String topDriveMaxTorque) {
            this.topDriveMaxTorque = topDriveMaxTorque;
        }

        @Nullable
        public String getTopDriveCapacity() {
            return topDriveCapacity;
        }

        public void setTopDriveCapacity(@Nullable String topDriveCapacity) {
            this.topDriveCapacity = topDriveCapacity;
        }

        @Nullable
        public String getPumpMaxPressure() {
            return pumpMaxPressure;
        }

        public void setPumpMaxPressure(@Nullable String pumpMaxPressure) {
            this.pumpMaxPressure = pumpMaxPressure;
        }

        @Nullable
        public String getTravellingBlockCapacity() {
            return travellingBlockCapacity;
        }

        public void setTravellingBlockCapacity(@Nullable String travellingBlockCapacity) {
            this.travellingBlockCapacity = travellingBlockCapacity;
        }

        @Nullable
        public String getTravellingBlockWeight() {
            return travellingBlockWeight;
        }

        public void setTravellingBlockWeight(@Nullable String travellingBlockWeight) {
            this.travellingBlockWeight = travellingBlockWeight;
        }

        /**
         * A new measured field in the outer class needs its own entry here if it is to carry a
         * unit.
         */
        @Nullable
        public String getRiserDiameter() {
            return riserDiameter;
        }

        public void setRiserDiameter(@Nullable String riserDiameter) {
            this.riserDiameter = riserDiameter;
        }
    }
}
