/*
 * Holds one intervention as an asset record: the Asset fields plus status, dates, type reference,
 * goal, responsible and the two numbers letDown and rotaryTable. Instances are plain mutable beans
 * whose equals and hashCode compare by value over every field, the inherited ones included through
 * Asset.
 */
package net.elsaza.liverig.plugin.wells.well.intervention;

import java.util.Objects;

import net.elsaza.liverig.plugin.assets.Asset;

/**
 * An intervention: a rig working on a well. Its id is the id of the rig-to-well AssetRelation
 * tagged "intervention" that links the two. status is "planned", "active" or "finished"; begin and
 * end are epoch milliseconds. The type is given by typeId, the id of an InterventionTypeConfig, and
 * type, that config's type.
 */
public class WellIntervention extends Asset {
    private String status;
    /**
     * Primitive longs, so an unset begin or end is 0 rather than null.
     */
    private long begin;
    private long end;
    private String typeId;
    private String type;
    private String goal;
    private String responsible;
    /**
     * Primitive doubles as well, so unset they read as 0.0.
     */
    private double letDown;
    private double rotaryTable;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGoal() {
        return goal;
    }

    public void setGoal(String goal) {
        this.goal = goal;
    }

    public String getResponsible() {
        return responsible;
    }

    public void setResponsible(String responsible) {
        this.responsible = responsible;
    }

    public double getLetDown() {
        return letDown;
    }

    public void setLetDown(double letDown) {
        this.letDown = letDown;
    }

    public double getRotaryTable() {
        return rotaryTable;
    }

    public void setRotaryTable(double rotaryTable) {
        this.rotaryTable = rotaryTable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Asset's own equality must hold first, so two interventions alike in every field here but
        // differing in an inherited field are unequal.
        if (!super.equals(o)) return false;
        WellIntervention that = (WellIntervention) o;
        // Double.compare is used for the doubles instead of ==, so NaN equals NaN and 0.0 differs
        // from -0.0, the same way Double hashes them in hashCode below.
        return begin == that.begin &&
                end == that.end &&
                Double.compare(letDown, that.letDown) == 0 &&
                Double.compare(rotaryTable, that.rotaryTable) == 0 &&
                Objects.equals(status, that.status) &&
                Objects.equals(typeId, that.typeId) &&
                Objects.equals(type, that.type) &&
                Objects.equals(goal, that.goal) &&
                Objects.equals(responsible, that.responsible);
    }

    @Override
    public int hashCode() {
        // Hashes the same values equals compares, with super.hashCode standing for the Asset part,
        // so objects equal under equals hash alike as long as Asset keeps that rule too.
        return Objects.hash(super.hashCode(), status, begin, end, typeId, type, goal, responsible, letDown, rotaryTable);
    }
}
