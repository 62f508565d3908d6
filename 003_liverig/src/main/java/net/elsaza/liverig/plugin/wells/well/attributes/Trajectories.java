/*
 * Holds a well trajectory as a list of survey stations plus one Units object that names the unit
 * of each station field. Each station carries md, inclination, azimuth, tvd and horizontal
 * displacement as nullable Doubles. Nothing here derives one of these values from another, so all
 * five are stored as supplied.
 */
package net.elsaza.liverig.plugin.wells.well.attributes;

import java.util.List;

public class Trajectories {

    /**
     * Order is kept as supplied; nothing here sorts stations by md or checks for duplicate
     * stations.
     */
    private List<WellTrajectory> trajectory;
    /**
     * Shared by all stations; a null here leaves every station value without a stated unit.
     */
    private Units units;

    public List<WellTrajectory> getTrajectory() {
        return trajectory;
    }

    public void setTrajectory(List<WellTrajectory> trajectory) {
        this.trajectory = trajectory;
    }

    public Units getUnits() {
        return units;
    }

    public void setUnits(Units units) {
        this.units = units;
    }

    /**
     * Prints only the station list, with each station rendered through its own toString.
     */
    @Override
    public String toString() {
        return "WellTrajectory{" +
                "trajectory=" + trajectory +
                '}';
    }

    /**
     * Any of the five values may be null independently of the others, so readers must check each
     * one before doing arithmetic with it.
     */
    public static class WellTrajectory {
        private Double md;
        private Double inclination;
        private Double azimuth;
        private Double tvd;
        private Double horizontalDisplacement;

        public Double getTvd() {
            return tvd;
        }

        public void setTvd(Double tvd) {
            this.tvd = tvd;
        }

        public Double getHorizontalDisplacement() {
            return horizontalDisplacement;
        }

        public void setHorizontalDisplacement(Double horizontalDisplacement) {
            this.horizontalDisplacement = horizontalDisplacement;
        }

        public Double getMd() {
            return md;
        }

        public void setMd(Double md) {
            this.md = md;
        }

        public Double getInclination() {
            return inclination;
        }

        public void setInclination(Double inclination) {
            this.inclination = inclination;
        }

        public Double getAzimuth() {
            return azimuth;
        }

        public void setAzimuth(Double azimuth) {
            this.azimuth = azimuth;
        }

        /**
         * Numbers print without quotes, and null values appear as the text null.
         */
        @Override
        public String toString() {
            return "WellTrajectory{" +
                    "md=" + md +
                    ", inclination=" + inclination +
                    ", azimuth=" + azimuth +
                    ", tvd=" + tvd +
                    ", horizontalDisplacement=" + horizontalDisplacement +
                    '}';
        }
    }

    /**
     * Labels use the same field names as WellTrajectory, with one label per field for the whole
     * list.
     */
    public static class Units {
        private String md;
        private String inclination;
        private String azimuth;
        private String tvd;
        private String horizontalDisplacement;

        public String getMd() {
            return md;
        }

        public void setMd(String md) {
            this.md = md;
        }

        public String getInclination() {
            return inclination;
        }

        public void setInclination(String inclination) {
            this.inclination = inclination;
        }

        public String getAzimuth() {
            return azimuth;
        }

        public void setAzimuth(String azimuth) {
            this.azimuth = azimuth;
        }

        public String getTvd() {
            return tvd;
        }

        public void setTvd(String tvd) {
            this.tvd = tvd;
        }

        public String getHorizontalDisplacement() {
            return horizontalDisplacement;
        }

        public void setHorizontalDisplacement(String horizontalDisplacement) {
            this.horizontalDisplacement = horizontalDisplacement;
        }

        /**
         * Every label is printed inside quotes, and an unset label prints as null.
         */
        @Override
        public String toString() {
            return "Units{" +
                    "md='" + md + '\'' +
                    ", inclination='" + inclination + '\'' +
                    ", azimuth='" + azimuth + '\'' +
                    ", tvd='" + tvd + '\'' +
                    ", horizontalDisplacement='" + horizontalDisplacement + '\'' +
                    '}';
        }
    }
}
