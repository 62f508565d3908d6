/*
 * Holds the data shown for one well: the asset's id and name, plus the attribute groups that
 * WellViewService copies one by one from the well's WellAttributesView. The permission entries are
 * inherited from BaseView and set by the service when it builds the view. Every field is plain and
 * stays null until a setter fills it.
 */
package net.elsaza.liverig.plugin.wells.well.views;

import net.elsaza.liverig.plugin.wells.well.attributes.Description;
import net.elsaza.liverig.plugin.wells.well.attributes.Lithology;
import net.elsaza.liverig.plugin.wells.well.attributes.Pressures;
import net.elsaza.liverig.plugin.wells.well.attributes.Sections;
import net.elsaza.liverig.plugin.wells.well.attributes.Temperatures;
import net.elsaza.liverig.plugin.wells.well.attributes.Trajectories;
import net.elsaza.liverig.plugin.wells.well.attributes.WellLocation;

/**
 * View of one well: its id and name and the groups of its "attributes" part, each null when the
 * well has no such attributes.
 */
public class WellView extends BaseView {
    /**
     * Set from the well asset's id, the same id the view was requested under.
     */
    private String wellId;
    /**
     * The asset's name, which is separate from any name inside the attributes part.
     */
    private String wellName;
    /**
     * WellViewService gets this by casting the attributes' getDescription result to Description.
     */
    private Description description;
    private Pressures pressures;
    private WellLocation location;
    private Temperatures temperatures;
    /**
     * Filled from WellAttributesView.getTrajectory.
     */
    private Trajectories trajectories;
    /**
     * The same Sections type that WellAttributesViewService checks against the drilling sections
     * of the interventions.
     */
    private Sections sections;
    private Lithology lithology;

    public String getWellId() {
        return wellId;
    }

    public void setWellId(String wellId) {
        this.wellId = wellId;
    }

    public String getWellName() {
        return wellName;
    }

    public void setWellName(String wellName) {
        this.wellName = wellName;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Pressures getPressures() {
        return pressures;
    }

    public void setPressures(Pressures pressures) {
        this.pressures = pressures;
    }

    public WellLocation getLocation() {
        return location;
    }

    public void setLocation(WellLocation location) {
        this.location = location;
    }

    public Temperatures getTemperatures() {
        return temperatures;
    }

    public void setTemperatures(Temperatures temperatures) {
        this.temperatures = temperatures;
    }

    public Trajectories getTrajectories() {
        return trajectories;
    }

    public void setTrajectories(Trajectories trajectories) {
        this.trajectories = trajectories;
    }

    public Sections getSections() {
        return sections;
    }

    public void setSections(Sections sections) {
        this.sections = sections;
    }

    public Lithology getLithology() {
        return lithology;
    }

    public void setLithology(Lithology lithology) {
        this.lithology = lithology;
    }
}
