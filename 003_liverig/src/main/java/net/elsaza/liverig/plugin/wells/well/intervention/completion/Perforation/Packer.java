/*
 * Pairs a phase_id with a packer_md; both are boxed Float values that remain null until set, and
 * there is no other state or logic.
 */
package net.elsaza.liverig.plugin.wells.well.intervention.completion.Perforation;

public class Packer {

    private Float phase_id;
    private Float packer_md;

    public Float getPhase_id() {
        return phase_id;
    }

    public void setPhase_id(Float phase_id) {
        this.phase_id = phase_id;
    }

    public Float getPacker_md() {
        return packer_md;
    }

    public void setPacker_md(Float packer_md) {
        this.packer_md = packer_md;
    }
}
