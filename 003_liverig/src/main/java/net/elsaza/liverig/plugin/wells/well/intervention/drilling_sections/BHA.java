/*
 * Holds one BHA record: the begin, end and _md values inherited through Dated and BeginDated, a
 * list of BHAData component rows and an active flag. Its two accessors for its own state never
 * return null, because getValues falls back to an empty list and getActive falls back to false, so
 * callers can iterate or test the result directly. The nested Units class has String fields named
 * like the numeric fields of BHAData and is kept apart from the rows.
 */
package net.elsaza.liverig.plugin.wells.well.intervention.drilling_sections;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class BHA extends Dated {

    public static class Units {
        @Nullable
        private String length;
        @Nullable
        private String inner_diameter;
        @Nullable
        private String outer_diameter;
        @Nullable
        private String linear_weight;
        @Nullable
        private String tfa;

        @Nullable
        public String getLength() {
            return length;
        }

        public void setLength(@Nullable String length) {
            this.length = length;
        }

        @Nullable
        public String getInner_diameter() {
            return inner_diameter;
        }

        public void setInner_diameter(@Nullable String inner_diameter) {
            this.inner_diameter = inner_diameter;
        }

        @Nullable
        public String getOuter_diameter() {
            return outer_diameter;
        }

        public void setOuter_diameter(@Nullable String outer_diameter) {
            this.outer_diameter = outer_diameter;
        }

        @Nullable
        public String getLinear_weight() {
            return linear_weight;
        }

        public void setLinear_weight(@Nullable String linear_weight) {
            this.linear_weight = linear_weight;
        }

        @Nullable
        public String getTfa() {
            return tfa;
        }

        public void setTfa(@Nullable String tfa) {
            this.tfa = tfa;
        }
    }

    /**
     * One component row; every field may be null, and the numeric ones are boxed Double, so
     * unboxing an unset value throws NullPointerException.
     */
    public static class BHAData {
        @Nullable
        private String component_type;
        @Nullable
        private String component_id;
        @Nullable
        private Double length;
        @Nullable
        private Double inner_diameter;
        @Nullable
        private Double outer_diameter;
        @Nullable
        private Double linear_weight;
        @Nullable
        private Double tfa;

        @Nullable
        public String getComponent_type() {
            return component_type;
        }

        public void setComponent_type(@Nullable String component_type) {
            this.component_type = component_type;
        }

        @Nullable
        public String getComponent_id() {
            return component_id;
        }

        public void setComponent_id(@Nullable String component_id) {
            this.component_id = component_id;
        }

        @Nullable
        public Double getLength() {
            return length;
        }

        public void setLength(@Nullable Double length) {
            this.length = length;
        }

        @Nullable
        public Double getInner_diameter() {
            return inner_diameter;
        }

        public void setInner_diameter(@Nullable Double inner_diameter) {
            this.inner_diameter = inner_diameter;
        }

        @Nullable
        public Double getOuter_diameter() {
            return outer_diameter;
        }

        public void setOuter_diameter(@Nullable Double outer_diameter) {
            this.outer_diameter = outer_diameter;
        }

        @Nullable
        public Double getLinear_weight() {
            return linear_weight;
        }

        public void setLinear_weight(@Nullable Double linear_weight) {
            this.linear_weight = linear_weight;
        }

        @Nullable
        public Double getTfa() {
            return tfa;
        }

        public void setTfa(@Nullable Double tfa) {
            this.tfa = tfa;
        }
    }

    /**
     * Holds the list reference passed to setValues, not a copy, so later changes by the caller to
     * that list show up here.
     */
    @Nullable
    private List<BHAData> values;

    @Nullable
    private Boolean active;

    /**
     * When values is null this returns Collections.emptyList(), which is shared and immutable, so
     * calling add on it throws UnsupportedOperationException; otherwise it returns the stored
     * list, and edits through it change this BHA.
     */
    public List<BHAData> getValues() {
        return values != null ? values : Collections.emptyList();
    }

    public void setValues(@Nullable List<BHAData> values) {
        this.values = values;
    }

    /**
     * A null flag reads as false: after setActive(null), getActive() returns false, so an unset
     * flag cannot be told apart from an explicit false through this getter.
     */
    public Boolean getActive() {
        return active!=null? active : false;
    }

    public void setActive(@Nullable Boolean active) {
        this.active = active;
    }
}
