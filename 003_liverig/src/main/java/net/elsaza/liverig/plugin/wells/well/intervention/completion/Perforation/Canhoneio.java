/*
 * Holds one record from the Perforation package: a phase label, a packer value, a top and base, a
 * recement flag kept as text, and a cement top.
 */
package net.elsaza.liverig.plugin.wells.well.intervention.completion.Perforation;

public class Canhoneio {

    private String phase;
    /**
     * All four numeric fields are boxed Float and stay null until set; top_md and base_md are
     * stored independently, with no check on their order.
     */
    private Float packer_md;
    private Float top_md;
    private Float base_md;
    private String recement;
    private Float cement_top_md;

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public Float getPacker_md() {
        return packer_md;
    }

    public void setPacker_md(Float packer_md) {
        this.packer_md = packer_md;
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

    public String getRecement() {
        return recement;
    }

    public void setRecement(String recement) {
        this.recement = recement;
    }

    public Float getCement_top_md() {
        return cement_top_md;
    }

    public void setCement_top_md(Float cement_top_md) {
        this.cement_top_md = cement_top_md;
    }
}
