/*
 * Holds one element entry in the Perforation package: phase, element type, top and base, OD and ID
 * values and a description, with element_type, element_OD and element_ID named as in Column.
 */
package net.elsaza.liverig.plugin.wells.well.intervention.completion.Perforation;

public class Remaining {

    private String phase;
    private String element_type;
    /**
     * top_md and base_md are independent boxed Floats; nothing checks their order or derives a
     * length from them.
     */
    private Float top_md;
    private Float base_md;
    private Float element_OD;
    private Float element_ID;
    private String description;

    /**
     * Keeps a public no-argument constructor available even if other constructors are added later.
     */
    public Remaining(){ }

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public String getElement_type() {
        return element_type;
    }

    public void setElement_type(String element_type) {
        this.element_type = element_type;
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

    public Float getElement_OD() {
        return element_OD;
    }

    public void setElement_OD(Float element_OD) {
        this.element_OD = element_OD;
    }

    public Float getElement_ID() {
        return element_ID;
    }

    public void setElement_ID(Float element_ID) {
        this.element_ID = element_ID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
