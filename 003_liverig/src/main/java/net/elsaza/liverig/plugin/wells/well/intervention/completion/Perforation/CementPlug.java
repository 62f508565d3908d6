/*
 * Holds one plug record as seven independent fields with plain accessors and no validation.
 */
package net.elsaza.liverig.plugin.wells.well.intervention.completion.Perforation;

public class CementPlug {

    /**
     * phase_id is a Float here, while Canhoneio and Remaining keep their phase as a String, so
     * linking records across these types needs a conversion.
     */
    private Float phase_id;
    private Float top_md;
    private Float base_md;
    /**
     * bpp, through_tubing and method are free text; through_tubing is not a boolean, so any string
     * is accepted.
     */
    private String bpp;
    private String plug_type;
    private String through_tubing;
    private String method;

    public Float getPhase_id() {
        return phase_id;
    }

    public void setPhase_id(Float phase_id) {
        this.phase_id = phase_id;
    }

    public Float getTop_md() {
        return top_md;
    }

    public void setTop_md(Float top_md) {
        this.top_md = top_md;
    }

    public Float getBase_md() {
        return base_md;
    }

    public void setBase_md(Float base_md) {
        this.base_md = base_md;
    }

    public String getBpp() {
        return bpp;
    }

    public void setBpp(String bpp) {
        this.bpp = bpp;
    }

    public String getPlug_type() {
        return plug_type;
    }

    public void setPlug_type(String plug_type) {
        this.plug_type = plug_type;
    }

    public String getThrough_tubing() {
        return through_tubing;
    }

    public void setThrough_tubing(String through_tubing) {
        this.through_tubing = through_tubing;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
