/*
 * Plain bean holding the "project" part of an intervention asset, which Main registers as a
 * GenericAssetPart under the key "project". Four fields hold rich text as RichTextData: additional
 * info, equipments, phases and reservoir info. The coordinator and designer names and their
 * contacts are plain strings with no format checked here. Only the getters, setters and toString
 * are defined.
 */
package net.elsaza.liverig.plugin.wells.well.intervention;

import net.elsaza.liverig.plugin.data.RichTextData;

public class InterventionPartProject {

    /**
     * Rich-text fields print through RichTextData's own toString when logged.
     */
    private RichTextData additionalInfo;
    /**
     * Names and contacts are free strings; nothing here validates or links them to users.
     */
    private String coordinator;
    private String coordinatorContacts;
    private String designer;
    private String designerContacts;
    private RichTextData equipments;
    private RichTextData phases;
    private RichTextData reservoirInfo;

    public RichTextData getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(RichTextData additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getCoordinator() {
        return coordinator;
    }

    public void setCoordinator(String coordinator) {
        this.coordinator = coordinator;
    }

    public String getCoordinatorContacts() {
        return coordinatorContacts;
    }

    public void setCoordinatorContacts(String coordinatorContacts) {
        this.coordinatorContacts = coordinatorContacts;
    }

    public String getDesigner() {
        return designer;
    }

    public void setDesigner(String designer) {
        this.designer = designer;
    }

    public String getDesignerContacts() {
        return designerContacts;
    }

    public void setDesignerContacts(String designerContacts) {
        this.designerContacts = designerContacts;
    }

    public RichTextData getEquipments() {
        return equipments;
    }

    public void setEquipments(RichTextData equipments) {
        this.equipments = equipments;
    }

    public RichTextData getPhases() {
        return phases;
    }

    public void setPhases(RichTextData phases) {
        this.phases = phases;
    }

    public RichTextData getReservoirInfo() {
        return reservoirInfo;
    }

    public void setReservoirInfo(RichTextData reservoirInfo) {
        this.reservoirInfo = reservoirInfo;
    }

    /**
     * Every field, including the RichTextData ones, is wrapped in single quotes, and a null field
     * prints as 'null'.
     */
    @Override
    public String toString() {
        return "InterventionPartProject{" +
                "additionalInfo='" + additionalInfo + '\'' +
                ", coordinator='" + coordinator + '\'' +
                ", coordinatorContacts='" + coordinatorContacts + '\'' +
                ", designer='" + designer + '\'' +
                ", designerContacts='" + designerContacts + '\'' +
                ", equipments='" + equipments + '\'' +
                ", phases='" + phases + '\'' +
                ", reservoirInfo='" + reservoirInfo + '\'' +
                '}';
    }
}
