/*
 * Well asset that holds a rig name, rig conflicts, a status, and insertion-ordered sets of
 * correlated well ids and dataset ids. The two id sets are never replaced, only cleared or
 * extended in place through the add and remove methods. Equality and hashing cover every field on
 * top of the Asset fields.
 */
package net.elsaza.liverig.plugin.wells.well;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.elsaza.liverig.plugin.assets.Asset;

public class Well extends Asset {
    private String rigName;
    private List<String> rigConflicts;
    /**
     * New wells start as PLANNED.
     */
    private WellStatus status = WellStatus.PLANNED;
    /**
     * A LinkedHashSet keeps ids in insertion order and ignores duplicates.
     */
    private Set<String> correlatedWellIds = new LinkedHashSet<>();
    private Set<String> datasetIds = new LinkedHashSet<>();

    public String getRigName() {
        return rigName;
    }

    public void setRigName(String rigName) {
        this.rigName = rigName;
    }

    public List<String> getRigConflicts() {
        return rigConflicts;
    }

    public void setRigConflicts(List<String> rigConflicts) {
        this.rigConflicts = rigConflicts;
    }

    public WellStatus getStatus() {
        return status;
    }

    public void setStatus(WellStatus status) {
        this.status = status;
    }

    /**
     * Returns the live set, so changes made by a caller alter this well.
     */
    public Set<String> getCorrelatedWellIds() {
        return correlatedWellIds;
    }

    public Set<String> getDatasetIds() {
        return datasetIds;
    }

    public void removeCorrelationWells() {
        correlatedWellIds.clear();
    }

    /**
     * Adds to the existing ids; call removeCorrelationWells first to replace them instead.
     */
    public void addCorrelationWells(Collection<String> wellIds) {
        correlatedWellIds.addAll(wellIds);
    }

    public void removeDatasets() {
        datasetIds.clear();
    }

    public void addDatasets(Collection<String> datasetIds) {
        this.datasetIds.addAll(datasetIds);
    }

    public void removeDataset(String datasetId) {
        this.datasetIds.remove(datasetId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a Well.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Well well = (Well) o;
        return Objects.equals(rigName, well.rigName) &&
                Objects.equals(rigConflicts, well.rigConflicts) &&
                status == well.status &&
                Objects.equals(correlatedWellIds, well.correlatedWellIds) &&
                Objects.equals(datasetIds, well.datasetIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), rigName, rigConflicts, status, correlatedWellIds, datasetIds);
    }

    @Override
    public String toString() {
        // Also includes the dashboard ids inherited from Asset.
        return "Well{" +
                "id='" + getId() + '\'' +
                ", name='" + getName() + '\'' +
                ", rigName='" + getRigName() + '\'' +
                ", rigConflicts=" + getRigConflicts() +
                ", status=" + getStatus() +
                ", correlatedWellIds=" + getCorrelatedWellIds() +
                ", datasetIds=" + getDatasetIds() +
                ", dashboardIds=" + getDashboardIds() +
                '}';
    }
}
