/*
 * Holds a rig name, a well name, an event type and a single section taken from a well's Sections,
 * in addition to whatever BaseView carries; all fields are plain mutable properties.
 */
package net.elsaza.liverig.plugin.wells.well.views;

import net.elsaza.liverig.plugin.wells.well.attributes.Sections;

public class RigWellSectionView extends BaseView {
    private String rigName;
    private String wellName;
    private String eventType;
    /**
     * One entry of Sections, not the whole collection.
     */
    private Sections.Section section;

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

    public Sections.Section getSection() {
        return section;
    }

    public void setSection(Sections.Section section) {
        this.section = section;
    }
}
