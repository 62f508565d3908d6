package net.elsaza.liverig.plugin.wells.well.attributes;

/**
 * Where a well lies, by ids of the drilling parameter configs: a country from "countries", and a
 * region and one of its fields from "locations_config". Any of them may be null.
 */
public class WellLocation {
    private String country;
    private String region;
    private String field;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }
}
