/*
 * Holds the rig-level snapshot that RigViewService builds: the rig's id and name, the name of the
 * well it is working on, an event type, the latest hole and measured depths with their units, and
 * the rig's description and BOP data taken from its attributes part. Fields are plain mutable
 * properties with no checks, and any of them can stay null when its source is missing.
 */
package net.elsaza.liverig.plugin.wells.well.views;

import net.elsaza.liverig.plugin.wells.rig.attributes.BOPInfo;
import net.elsaza.liverig.plugin.wells.rig.attributes.RigDescription;

public class RigView extends BaseView {
    private String rigId;
    private String rigName;
    /**
     * Null when no active intervention links the rig to a well, which only the rig-based builder
     * allows.
     */
    private String wellName;
    private String eventType;
    /**
     * Latest value of the rig's hole_depth state; null when that state is absent, and then
     * holeDepthUom is null too.
     */
    private Double holeDepth;
    private Double measuredDepth;
    private String holeDepthUom;
    private String measuredDepthUom;
    private RigDescription description;
    private BOPInfo BOPInfo;

    public String getRigId() {
        return rigId;
    }

    public void setRigId(String rigId) {
        this.rigId = rigId;
    }

    public String getRigName() {
        return rigName;
    }

    public void setRigName(String rigName) {
        this.rigName = rigName;
    }

    public String getWellName() {
        return wellName;
    }

    public void setWellName(String wellName) {
        this.wellName = wellName;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public Double getHoleDepth() {
        return holeDepth;
    }

    public void setHoleDepth(Double holeDepth) {
        this.holeDepth = holeDepth;
    }

    public Double getMeasuredDepth() {
        return measuredDepth;
    }

    public void setMeasuredDepth(Double measuredDepth) {
        this.measuredDepth = measuredDepth;
    }

    public String getHoleDepthUom() {
        return holeDepthUom;
    }

    public void setHoleDepthUom(String holeDepthUom) {
        this.holeDepthUom = holeDepthUom;
    }

    public String getMeasuredDepthUom() {
        return measuredDepthUom;
    }

    public void setMeasuredDepthUom(String measuredDepthUom) {
        this.measuredDepthUom = measuredDepthUom;
    }

    public RigDescription getDescription() {
        return description;
    }

    public void setDescription(RigDescription description) {
        this.description = description;
    }

    public BOPInfo getBOPInfo() {
        return BOPInfo;
    }

    public void setBOPInfo(BOPInfo BOPInfo) {
        this.BOPInfo = BOPInfo;
    }
}
