/*
 * Bean-style attribute view of a well, with typed attribute sections plus a free-form map held
 * under extra. Each section has a plain getter and setter. Only the description accessors override
 * AttributeView, and they narrow what is stored to Description.
 */
package net.elsaza.liverig.plugin.wells.well;

import java.util.Map;

import net.elsaza.liverig.plugin.wells.well.attributes.BaseDescription;
import net.elsaza.liverig.plugin.wells.well.attributes.Description;
import net.elsaza.liverig.plugin.wells.well.attributes.Lithology;
import net.elsaza.liverig.plugin.wells.well.attributes.Pressures;
import net.elsaza.liverig.plugin.wells.well.attributes.Sections;
import net.elsaza.liverig.plugin.wells.well.attributes.Temperatures;
import net.elsaza.liverig.plugin.wells.well.attributes.Trajectories;
import net.elsaza.liverig.plugin.wells.well.attributes.WellLocation;
import net.elsaza.liverig.plugin.wells.well.views.AttributeView;

public class WellAttributesView extends AttributeView {
    /**
     * Stored as Description even though the overridden accessors use BaseDescription.
     */
    private Description description;
    private Pressures pressures;
    private Lithology lithology;
    private Sections sections;
    private Temperatures temperatures;
    private Trajectories trajectory;
    private WellLocation location;
    /**
     * Free-form map of named values. getExtra returns the stored reference, so a caller's edits
     * change this view.
     */
    private Map<String, Object> extra;

    @Override
    public BaseDescription getDescription() {
        return description;
    }

    @Override
    public void setDescription(BaseDescription description) {
        // Because of the cast, only a Description or null is accepted; any other BaseDescription
        // throws ClassCastException.
        this.description = (Description) description;
    }

    public Pressures getPressures() {
        return pressures;
    }

    public Lithology getLithology() {
        return lithology;
    }

    public void setLithology(Lithology lithology) {
        this.lithology = lithology;
    }

    public void setPressures(Pressures pressures) {
        this.pressures = pressures;
    }

    public Temperatures getTemperatures() {
        return temperatures;
    }

    public void setTemperatures(Temperatures temperatures) {
        this.temperatures = temperatures;
    }

    public Trajectories getTrajectory() {
        return trajectory;
    }

    public void setTrajectory(Trajectories trajectory) {
        this.trajectory = trajectory;
    }

    public Sections getSections() {
        return sections;
    }

    public void setSections(Sections sections) {
        this.sections = sections;
    }

    public WellLocation getLocation() {
        return location;
    }

    public void setLocation(WellLocation location) {
        this.location = location;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Object> extra) {
        this.extra = extra;
    }
}
