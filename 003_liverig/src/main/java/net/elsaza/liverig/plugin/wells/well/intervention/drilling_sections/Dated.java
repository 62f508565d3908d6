/*
 * Adds end, begin_md and end_md to the inherited begin and timeZone; BHA and DrillString extend
 * it, and all five are unchecked nullable fields.
 */
package net.elsaza.liverig.plugin.wells.well.intervention.drilling_sections;

public class Dated extends BeginDated {
    private Double end;
    private Double begin_md;
    private Double end_md;

    public Double getEnd() { return end; }
    public void setEnd(Double end) { this.end = end; }

    public Double getBegin_md() { return begin_md; }
    public void setBegin_md(Double begin_md) { this.begin_md = begin_md; }

    public Double getEnd_md() { return end_md; }
    public void setEnd_md(Double end_md) { this.end_md = end_md; }
}
