/*
 * A tool joint entry for the tool_joints configuration: the inherited parameter-config data, six
 * optional numeric measurements, and a nested Units object holding one optional string per
 * measurement, matched by field name. It is a plain bean with getters and setters only.
 * ToolJointsTypeConfigService builds it from raw maps and validates its name before anything is
 * stored.
 */
package net.elsaza.liverig.plugin.wells.drilling.parameters_config.tool_joints;

import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParameterConfig;

import org.jetbrains.annotations.Nullable;

public class ToolJointsTypeConfig extends ParameterConfig {

    /**
     * Each measurement is a boxed Double, so a value that was never given stays null instead of
     * becoming 0.0. Nothing here checks ranges or signs.
     */
    @Nullable
    private Double connectionOD;
    @Nullable
    private Double connectionID;
    @Nullable
    private Double pinTongSpace;
    @Nullable
    private Double boxTongSpace;
    @Nullable
    private Double averageJointLength;
    @Nullable
    private Double toolJointLength;

    /**
     * Null when no units were supplied. A measurement and its unit string are set independently,
     * so either may be present without the other.
     */
    @Nullable
    private Units units;

    @Nullable
    public Double getConnectionOD() {
        return connectionOD;
    }

    public void setConnectionOD(@Nullable Double connectionOD) {
        this.connectionOD = connectionOD;
    }

    @Nullable
    public Double getConnectionID() {
        return connectionID;
    }

    public void setConnectionID(@Nullable Double connectionID) {
        this.connectionID = connectionID;
    }

    @Nullable
    public Double getPinTongSpace() {
        return pinTongSpace;
    }

    public void setPinTongSpace(@Nullable Double pinTongSpace) {
        this.pinTongSpace = pinTongSpace;
    }

    @Nullable
    public Double getBoxTongSpace() {
        return boxTongSpace;
    }

    public void setBoxTongSpace(@Nullable Double boxTongSpace) {
        this.boxTongSpace = boxTongSpace;
    }

    @Nullable
    public Double getAverageJointLength() {
        return averageJointLength;
    }

    public void setAverageJointLength(@Nullable Double averageJointLength) {
        this.averageJointLength = averageJointLength;
    }

    @Nullable
    public Double getToolJointLength() {
        return toolJointLength;
    }

    public void setToolJointLength(@Nullable Double toolJointLength) {
        this.toolJointLength = toolJointLength;
    }

    @Nullable
    public Units getUnits() {
        return units;
    }

    public void setUnits(@Nullable Units units) {
        this.units = units;
    }

    /**
     * Static and final, so it needs no outer instance and cannot be subclassed. Its fields reuse
     * the measurement names above.
     */
    public final static class Units {

        /**
         * Plain strings, so any text is kept as given; nothing here checks it against the matching
         * measurement.
         */
        @Nullable
        private String connectionOD;
        @Nullable
        private String connectionID;
        @Nullable
        private String pinTongSpace;
        @Nullable
        private String boxTongSpace;
        @Nullable
        private String averageJointLength;
        @Nullable
        private String toolJointLength;

        @Nullable
        public String getConnectionOD() {
            return connectionOD;
        }

        public void setConnectionOD(@Nullable String connectionOD) {
            this.connectionOD = connectionOD;
        }

        @Nullable
        public String getConnectionID() {
            return connectionID;
        }

        public void setConnectionID(@Nullable String connectionID) {
            this.connectionID = connectionID;
        }

        @Nullable
        public String getPinTongSpace() {
            return pinTongSpace;
        }

        public void setPinTongSpace(@Nullable String pinTongSpace) {
            this.pinTongSpace = pinTongSpace;
        }

        @Nullable
        public String getBoxTongSpace() {
            return boxTongSpace;
        }

        public void setBoxTongSpace(@Nullable String boxTongSpace) {
            this.boxTongSpace = boxTongSpace;
        }

        @Nullable
        public String getAverageJointLength() {
            return averageJointLength;
        }

        public void setAverageJointLength(@Nullable String averageJointLength) {
            this.averageJointLength = averageJointLength;
        }

        @Nullable
        public String getToolJointLength() {
            return toolJointLength;
        }

        public void setToolJointLength(@Nullable String toolJointLength) {
            this.toolJointLength = toolJointLength;
        }

    }

}
