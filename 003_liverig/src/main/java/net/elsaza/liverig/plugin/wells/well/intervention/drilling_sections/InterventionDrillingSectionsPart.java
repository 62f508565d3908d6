/*
 * Wraps the list of drilling sections written and read through DrillingSectionPartService, plus a
 * force flag that makes setPart skip the check against the well's section ids. Both getters
 * replace null, with an empty list or with false.
 */
package net.elsaza.liverig.plugin.wells.well.intervention.drilling_sections;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InterventionDrillingSectionsPart {
    public static final String DRILLING_SECTIONS = "drilling_sections";

    @Nullable
    private List<DrillingSection> sections;

    @Nullable
    private Boolean force;

    @NotNull
    public List<DrillingSection> getSections() {
        return sections != null ? sections : Collections.emptyList();
    }

    public void setSections(@Nullable List<DrillingSection> sections) {
        this.sections = sections;
    }

    public Boolean isForce() {
        return (force != null) ? force : false;
    }

    public void setForce(@Nullable Boolean force) {
        this.force = force;
    }
}
