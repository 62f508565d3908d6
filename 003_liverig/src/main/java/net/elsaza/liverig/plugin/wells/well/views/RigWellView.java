/*
 * Extends the well view with the rig name of the active intervention and an event type, both plain
 * fields set by RigWellViewService.
 */
package net.elsaza.liverig.plugin.wells.well.views;

public class RigWellView extends WellView {
    private String rigName;
    private String eventType;

    public String getRigName() {
        return rigName;
    }

    public void setRigName(String rigName) {
        this.rigName = rigName;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }
}
