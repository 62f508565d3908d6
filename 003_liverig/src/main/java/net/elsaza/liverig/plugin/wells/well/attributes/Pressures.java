/*
 * Holds four pressure profiles of a well, each a list of points located by quota and md. Pore and
 * fracture use the base Pressure point with one pressure value. Stress points add sv, shmax and
 * shmin, and collapse points add three collapse values, both by subclassing Pressure. A single
 * Units object gives the unit label of every numeric field across all four lists, matched by field
 * name. Every value is a nullable Double, and every field is set only through its setter.
 */
package net.elsaza.liverig.plugin.wells.well.attributes;

import java.util.List;

public class Pressures {

    /**
     * Pore and fracture share the plain Pressure point type, so each of their entries holds
     * exactly quota, md and pressure.
     */
    private List<Pressure> pore;
    private List<Pressure> fracture;
    private List<StressPressure> stress;
    private List<CollapsePressure> collapse;
    /**
     * One Units instance serves all four lists; a null here leaves every value without a stated
     * unit.
     */
    private Units units;

    public List<Pressure> getPore() {
        return pore;
    }

    public void setPore(List<Pressure> pore) {
        this.pore = pore;
    }

    public List<Pressure> getFracture() {
        return fracture;
    }

    public void setFracture(List<Pressure> fracture) {
        this.fracture = fracture;
    }

    public List<StressPressure> getStress() {
        return stress;
    }

    public void setStress(List<StressPressure> stress) {
        this.stress = stress;
    }

    public List<CollapsePressure> getCollapse() {
        return collapse;
    }

    public void setCollapse(List<CollapsePressure> collapse) {
        this.collapse = collapse;
    }

    public Units getUnits() {
        return units;
    }

    public void setUnits(Units units) {
        this.units = units;
    }

    /**
     * Labels are strings keyed by the numeric field they describe: quota, md and pressure for
     * every point, sv, shmax and shmin for stress points, and the three collapse names for
     * collapse points.
     */
    public static class Units {
        private String quota;
        private String md;
        private String pressure;
        private String sv;
        private String shmax;
        private String shmin;
        private String collapseZero;
        private String collapseInclination;
        private String collapseTwoThirds;

        public String getQuota() {
            return quota;
        }

        public void setQuota(String quota) {
            this.quota = quota;
        }

        public String getMd() {
            return md;
        }

        public void setMd(String md) {
            this.md = md;
        }

        public String getPressure() {
            return pressure;
        }

        public void setPressure(String pressure) {
            this.pressure = pressure;
        }

        @Override
        public String toString() {
            return "Units{" +
                    "quota='" + quota + '\'' +
                    ", md='" + md + '\'' +
                    ", pressure='" + pressure + '\'' +
                    ", sv='" + sv + '\'' +
                    ", shmax='" + shmax + '\'' +
                    ", shmin='" + shmin + '\'' +
                    ", collapseZero='" + collapseZero + '\'' +
                    ", collapseInclination='" + collapseInclination + '\'' +
                    ", collapseTwoThirds='" + collapseTwoThirds + '\'' +
                    '}';
        }

        public String getSv() {
            return sv;
        }

        public void setSv(String sv) {
            this.sv = sv;
        }

        public String getShmax() {
            return shmax;
        }

        public void setShmax(String shmax) {
            this.shmax = shmax;
        }

        public String getShmin() {
            return shmin;
        }

        public void setShmin(String shmin) {
            this.shmin = shmin;
        }

        public String getCollapseZero() {
            return collapseZero;
        }

        public void setCollapseZero(String collapseZero) {
            this.collapseZero = collapseZero;
        }

        public String getCollapseInclination() {
            return collapseInclination;
        }

        public void setCollapseInclination(String collapseInclination) {
            this.collapseInclination = collapseInclination;
        }

        public String getCollapseTwoThirds() {
            return collapseTwoThirds;
        }

        public void setCollapseTwoThirds(String collapseTwoThirds) {
            this.collapseTwoThirds = collapseTwoThirds;
        }
    }

    /**
     * Each list prints through its elements' toString, and because StressPressure and
     * CollapsePressure do not override it, their entries show only quota, md and pressure.
     */
    @Override
    public String toString() {
        return "Pressures{" +
                "pore=" + pore +
                ", fracture=" + fracture +
                ", stress=" + stress +
                ", collapse=" + collapse +
                ", units=" + units +
                '}';
    }

    /**
     * Base point: quota and md locate the point and pressure gives the value, any of which may be
     * null.
     */
    public static class Pressure {
        /**
         * Quota and md are both position values of the same point; neither is derived from the
         * other here.
         */
        private Double quota;
        private Double md;
        private Double pressure;

        @Override
        public String toString() {
            return "Pressure{" +
                    "quota=" + quota +
                    ", md=" + md +
                    ", pressure=" + pressure +
                    '}';
        }

        public Double getQuota() {
            return quota;
        }

        public void setQuota(Double quota) {
            this.quota = quota;
        }

        public Double getMd() {
            return md;
        }

        public void setMd(Double md) {
            this.md = md;
        }

        public Double getPressure() {
            return pressure;
        }

        public void setPressure(Double pressure) {
            this.pressure = pressure;
        }
    }

    /**
     * Stress point that adds three stress values beside the inherited quota, md and pressure.
     */
    public static class StressPressure extends Pressure {
        private Double sv;
        private Double shmax;
        private Double shmin;

        public Double getSv() {
            return sv;
        }

        public void setSv(Double sv) {
            this.sv = sv;
        }

        /**
         * Accessors are spelled ShMax and ShMin, so bean-based tools see properties named shMax
         * and shMin, while the fields and the matching Units entries are spelled shmax and shmin.
         */
        public Double getShMax() {
            return shmax;
        }

        public void setShMax(Double shMax) {
            this.shmax = shMax;
        }

        public Double getShMin() {
            return shmin;
        }

        public void setShMin(Double shMin) {
            this.shmin = shMin;
        }
    }

    /**
     * Collapse point that adds three collapse values, each labelled by the Units entry of the same
     * name.
     */
    public static class CollapsePressure extends Pressure {
        private Double collapseZero;
        private Double collapseInclination;
        private Double collapseTwoThirds;

        public Double getCollapseZero() {
            return collapseZero;
        }

        public void setCollapseZero(Double collapseZero) {
            this.collapseZero = collapseZero;
        }

        public Double getCollapseInclination() {
            return collapseInclination;
        }

        public void setCollapseInclination(Double collapseInclination) {
            this.collapseInclination = collapseInclination;
        }

        public Double getCollapseTwoThirds() {
            return collapseTwoThirds;
        }

        public void setCollapseTwoThirds(Double collapseTwoThirds) {
            this.collapseTwoThirds = collapseTwoThirds;
        }
    }
}
