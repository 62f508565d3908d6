/*
 * Base holder for a begin value kept as a Double and a time zone name; Dated extends it.
 */
package net.elsaza.liverig.plugin.wells.well.intervention.drilling_sections;

public class BeginDated {
    private Double begin;
    private String timeZone;

    public Double getBegin() { return begin; }
    public void setBegin(Double begin) { this.begin = begin; }

    public String getTimeZone() { return timeZone; }
    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
}
