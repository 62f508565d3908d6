/*
 * Describes a rig together with the interventions that it, or a well, is involved in, as built by
 * RigWellInterventionViewService. The outer object holds the rig name, an event type and the rig's
 * latest measured depth with its unit. The nested Intervention holds one entry per well
 * intervention, combining the intervention's own fields and parts with the related well's id,
 * name, attributes and hole depth. All members are plain mutable properties with no validation.
 */
package net.elsaza.liverig.plugin.wells.well.views;

import java.util.List;

import net.elsaza.liverig.plugin.wells.well.WellAttributesView;
import net.elsaza.liverig.plugin.wells.well.attributes.Description;
import net.elsaza.liverig.plugin.wells.well.attributes.Sections;
import net.elsaza.liverig.plugin.wells.well.intervention.InterventionPartProject;
import net.elsaza.liverig.plugin.wells.well.intervention.completion.CompletionInfo;
import net.elsaza.liverig.plugin.wells.well.intervention.drilling_sections.InterventionDrillingSectionsPart;

public class RigWellInterventionView extends BaseView {
    private String rigName;
    private String eventType;
    /**
     * Taken from the rig's measured_depth state; stays null when the view was built from a well,
     * since then no rig is passed to the builder.
     */
    private Double measuredDepth;
    private String measuredDepthUom;
    /**
     * Null rather than empty when no intervention relations were found; when relations exist but
     * every one is skipped, it is an empty list.
     */
    private List<Intervention> interventions;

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

    public Double getMeasuredDepth() {
        return measuredDepth;
    }

    public void setMeasuredDepth(Double measuredDepth) {
        this.measuredDepth = measuredDepth;
    }

    public String getMeasuredDepthUom() {
        return measuredDepthUom;
    }

    public void setMeasuredDepthUom(String measuredDepthUom) {
        this.measuredDepthUom = measuredDepthUom;
    }

    public List<Intervention> getInterventions() {
        return interventions;
    }

    public void setInterventions(List<Intervention> interventions) {
        this.interventions = interventions;
    }

    /**
     * One intervention on one well. Scalars are copied from the WellIntervention asset, while
     * project, part, completionInfo and wellAttributes are separate parts of the intervention
     * asset and stay null when absent.
     */
    public static class Intervention {
        private String interventionId;
        /**
         * begin and end are copied as the intervention's raw long values, with no unit or timezone
         * conversion.
         */
        private long begin;
        private long end;
        private String wellId;
        /**
         * wellDescription and sections come from the well's own attributes part, whereas
         * wellAttributes below is the intervention's wellAttributes part, so the two can differ.
         */
        private Description wellDescription;
        private String wellName;
        /**
         * From the well's hole_depth state, not the rig's; null with its unit when the well has no
         * such state.
         */
        private Double holeDepth;
        private String holeDepthUom;
        private String status;
        private String goal;
        /**
         * Display text for the intervention type: the configured type's name, else the config's
         * type, or the intervention's own type when it has no type id.
         */
        private String type;
        private String responsible;
        /**
         * Primitive, as is letDown, so an unset value reads as 0.0 and cannot be told apart from a
         * real zero.
         */
        private double rotaryTable;
        private double letDown;

        private InterventionPartProject project;
        private CompletionInfo completionInfo;
        private WellAttributesView wellAttributes;

        /**
         * The intervention's drilling_sections part, kept apart from the well's sections field.
         */
        private InterventionDrillingSectionsPart part;
        private Sections sections;

        public String getInterventionId() {
            return interventionId;
        }

        public void setInterventionId(String interventionId) {
            this.interventionId = interventionId;
        }

        public long getBegin() {
            return begin;
        }

        public void setBegin(long begin) {
            this.begin = begin;
        }

        public long getEnd() {
            return end;
        }

        public void setEnd(long end) {
            this.end = end;
        }

        public String getWellId() {
            return wellId;
        }

        public void setWellId(String wellId) {
            this.wellId = wellId;
        }

        public Description getWellDescription() {
            return wellDescription;
        }

        public void setWellDescription(Description wellDescription) {
            this.wellDescription = wellDescription;
        }

        public String getWellName() {
            return wellName;
        }

        public void setWellName(String wellName) {
            this.wellName = wellName;
        }

        public Double getHoleDepth() {
            return holeDepth;
        }

        public void setHoleDepth(Double holeDepth) {
            this.holeDepth = holeDepth;
        }

        public String getHoleDepthUom() {
            return holeDepthUom;
        }

        public void setHoleDepthUom(String holeDepthUom) {
            this.holeDepthUom = holeDepthUom;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getGoal() {
            return goal;
        }

        public void setGoal(String goal) {
            this.goal = goal;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getResponsible() {
            return responsible;
        }

        public void setResponsible(String responsible) {
            this.responsible = responsible;
        }

        public double getRotaryTable() {
            return rotaryTable;
        }

        public void setRotaryTable(double rotaryTable) {
            this.rotaryTable = rotaryTable;
        }

        public double getLetDown() {
            return letDown;
        }

        public void setLetDown(double letDown) {
            this.letDown = letDown;
        }

        public InterventionPartProject getProject() {
            return project;
        }

        public void setProject(InterventionPartProject project) {
            this.project = project;
        }

        public CompletionInfo getCompletionInfo() {
            return completionInfo;
        }

        public void setCompletionInfo(CompletionInfo completionInfo) {
            this.completionInfo = completionInfo;
        }

        public InterventionDrillingSectionsPart getPart() {
            return part;
        }

        public void setPart(InterventionDrillingSectionsPart part) {
            this.part = part;
        }

        public Sections getSections() {
            return sections;
        }

        public void setSections(Sections sections) {
            this.sections = sections;
        }

        public WellAttributesView getWellAttributes() {
            return wellAttributes;
        }

        public void setWellAttributes(WellAttributesView wellAttributes) {
            this.wellAttributes = wellAttributes;
        }
    }
}
