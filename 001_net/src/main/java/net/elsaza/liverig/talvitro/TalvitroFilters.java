/*
 * Immutable set of eight optional string filters handed to list and get queries; any field may be
 * null, and the no-argument constructor leaves all eight null. Equality and hashing cover all
 * eight fields, so two filters built with the same values compare equal.
 */
package net.elsaza.liverig.talvitro;

import java.util.Objects;

public class TalvitroFilters {

    private final String field;
    private final String country;
    private final String state;
    private final String county;
    private final String region;
    private final String operator;
    private final String statusWell;
    private final String objectGrowing;

    public TalvitroFilters() {
        this(null, null, null, null, null, null, null, null);
    }

    /**
     * Values are stored exactly as given, with no checks or trimming, so an empty string and null
     * count as different filters to equals.
     */
    public TalvitroFilters(String field, String country, String state, String county, String region, String operator,
            String statusWell, String objectGrowing) {
        this.field = field;
        this.country = country;
        this.state = state;
        this.county = county;
        this.region = region;
        this.operator = operator;
        this.statusWell = statusWell;
        this.objectGrowing = objectGrowing;
    }

    public String field() { return field; }

    public String country() { return country; }

    public String state() { return state; }

    public String county() { return county; }

    public String region() { return region; }

    public String operator() { return operator; }

    public String statusWell() { return statusWell; }

    public String objectGrowing() { return objectGrowing; }

    /**
     * Comparing with getClass means an instance of a subclass never equals a plain
     * TalvitroFilters, even when all eight fields match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        TalvitroFilters that = (TalvitroFilters) o;
        return Objects.equals(field, that.field) && Objects.equals(country, that.country) &&
                Objects.equals(state, that.state) && Objects.equals(county, that.county) &&
                Objects.equals(region, that.region) && Objects.equals(operator, that.operator) &&
                Objects.equals(statusWell, that.statusWell) && Objects.equals(objectGrowing, that.objectGrowing);
    }

    /**
     * Hashes the same eight fields that equals compares, so equal filters always have equal hash
     * codes and can be used as map keys.
     */
    @Override
    public int hashCode() {
        return Objects.hash(field, country, state, county, region, operator, statusWell, objectGrowing);
    }
}
