/*
 * Plain bean grouping the completion data of one intervention. Setters store the passed object or
 * list itself and getters return that same reference, so changes made through either side are
 * shared.
 */
package net.elsaza.liverig.plugin.wells.well.intervention.completion;

import java.util.List;

import net.elsaza.liverig.plugin.wells.well.intervention.completion.Abandonment.Abandonment;
import net.elsaza.liverig.plugin.wells.well.intervention.completion.Column.CompletionComlumns;
import net.elsaza.liverig.plugin.wells.well.intervention.completion.Perforation.Canhoneio;
import net.elsaza.liverig.plugin.wells.well.intervention.completion.Perforation.CementPlug;
import net.elsaza.liverig.plugin.wells.well.intervention.completion.Perforation.Packer;
import net.elsaza.liverig.plugin.wells.well.intervention.completion.Perforation.Remaining;

/**
 * The "completionInfo" part of an intervention: its completion columns, perforations, cement
 * plugs, packers, the elements left in the well and the abandonment data. Every field may be null.
 */
public class CompletionInfo {
    private CompletionComlumns columns;
    private List<Canhoneio> perforations;
    /**
     * The underscore name is what the cement_plugs accessors expose; renaming the field or its
     * accessors would change the property name under which this data is serialized.
     */
    private List<CementPlug> cement_plugs;
    private List<Packer> packers;
    private List<Remaining> remaining;
    /**
     * A single object, unlike the element groups above, which are lists.
     */
    private Abandonment abandonment;

    public CompletionComlumns getColumns() {
        return columns;
    }

    public void setColumns(CompletionComlumns columns) {
        this.columns = columns;
    }

    public List<Canhoneio> getPerforations() {
        return perforations;
    }

    public void setPerforations(List<Canhoneio> perforations) {
        this.perforations = perforations;
    }

    public List<CementPlug> getCement_plugs() {
        return cement_plugs;
    }

    public void setCement_plugs(List<CementPlug> cement_plugs) {
        this.cement_plugs = cement_plugs;
    }

    public List<Packer> getPackers() {
        return packers;
    }

    public void setPackers(List<Packer> packers) {
        this.packers = packers;
    }

    public List<Remaining> getRemaining() {
        return remaining;
    }

    public void setRemaining(List<Remaining> remaining) {
        this.remaining = remaining;
    }

    public Abandonment getAbandonment() {
        return abandonment;
    }

    public void setAbandonment(Abandonment abandonment) {
        this.abandonment = abandonment;
    }
}
