/*
 * Holds one drill string record: the begin, end and _md values inherited through Dated and
 * BeginDated, a list of DrillStringData rows and an active flag. It follows the same pattern as
 * BHA, but each row also carries a ToolJointsTypeConfig, and Units has no tfa field. getValues is
 * marked @NotNull and falls back to an empty list. getActive falls back to false, so neither
 * accessor hands null to callers.
 */
package net.elsaza.liverig.plugin.wells.well.intervention.drilling_sections;

import java.util.Collections;
import java.util.List;

import net.elsaza.liverig.plugin.wells.drilling.parameters_config.tool_joints.ToolJointsTypeConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DrillString extends Dated {

    /**
     * Four String fields named like the numeric fields of DrillStringData, held apart from the
     * rows; unlike BHA.Units it has no tfa.
     */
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
    }

    /**
     * One component row; every field may be null, and the numeric ones are boxed Double, so
     * unboxing an unset value throws NullPointerException.
     */
    public static class DrillStringData {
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
        /**
         * Stores the ToolJointsTypeConfig reference passed to its setter, so if one configuration
         * object is set on several rows, changing it shows in all of them.
         */
        @Nullable
        private ToolJointsTypeConfig tool_joint;

        @Nullable
        public ToolJointsTypeConfig getTool_joint() {
            return tool_joint;
        }

        public void setTool_joint(@Nullable ToolJointsTypeConfig tool_joint) {
            this.tool_joint = tool_joint;
        }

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
    }

    /**
     * Holds the list reference passed to setValues rather than a copy, so changes the caller makes
     * to that list later are visible here.
     */
    @Nullable
    private List<DrillStringData> values;

    @Nullable
    private Boolean active;

    /**
     * The annotation states the guarantee the body keeps: a null field yields
     * Collections.emptyList(), which is immutable, so add or remove on that result throws
     * UnsupportedOperationException.
     */
    @NotNull
    public List<DrillStringData> getValues() {
        return values != null ? values : Collections.emptyList();
    }

    public void setValues(@Nullable List<DrillStringData> values) {
        this.values = values;
    }

    /**
     * A null flag reads as false: setActive(null) followed by getActive() gives false, the same as
     * setActive(false), while setActive(true) gives true.
     */
    public Boolean getActive() {
        return active!=null? active : false;
    }

    public void setActive(@Nullable Boolean active) {
        this.active = active;
    }
}
