/*
 * Holds two temperature series for a well, profile and water_depth. Each series is a list of
 * points giving quota, md and temperature as nullable Doubles. One Units object names the unit of
 * each of those three fields for both lists.
 */
package net.elsaza.liverig.plugin.wells.well.attributes;

import java.util.List;

public class Temperatures {
    /**
     * Stored by reference; a null list and an empty list are both kept as given.
     */
    private List<Temperature> profile;
    /**
     * Uses the same point type as profile, so both lists are read through the same three fields
     * and share one set of units.
     */
    private List<Temperature> water_depth;
    private Units units;

    public List<Temperature> getProfile() {
        return profile;
    }

    public void setProfile(List<Temperature> profile) {
        this.profile = profile;
    }

    public List<Temperature> getWater_depth() {
        return water_depth;
    }

    public void setWater_depth(List<Temperature> water_depth) {
        this.water_depth = water_depth;
    }

    public Units getUnits() {
        return units;
    }

    public void setUnits(Units units) {
        this.units = units;
    }

    /**
     * Labels are keyed by the point's field names, quota, md and temperature, and apply to every
     * point in both lists.
     */
    public static class Units {
        private String quota;
        private String md;
        private String temperature;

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

        public String getTemperature() {
            return temperature;
        }

        public void setTemperature(String temperature) {
            this.temperature = temperature;
        }

        @Override
        public String toString() {
            return "Units{" +
                    "quota='" + quota + '\'' +
                    ", md='" + md + '\'' +
                    ", temperature='" + temperature + '\'' +
                    '}';
        }
    }

    /**
     * Each list prints through Temperature's own toString, one entry per point, and a null list
     * prints as null.
     */
    @Override
    public String toString() {
        return "Temperatures{" +
                "profile=" + profile +
                ", water_depth=" + water_depth +
                '}';
    }

    /**
     * A single point: quota and md locate it and temperature is the reading, each of which may be
     * null on its own.
     */
    public static class Temperature {
        private Double quota;
        private Double md;
        private Double temperature;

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

        public Double getTemperature() {
            return temperature;
        }

        public void setTemperature(Double temperature) {
            this.temperature = temperature;
        }

        @Override
        public String toString() {
            return "WellTrajectory{" +
                    "quota=" + quota +
                    ", md=" + md +
                    ", temperature=" + temperature +
                    '}';
        }
    }
}
