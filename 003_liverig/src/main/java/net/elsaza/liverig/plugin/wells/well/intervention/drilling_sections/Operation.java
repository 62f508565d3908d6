/*
 * Adds a name and a description to the time and depth range of Dated and gives value equality over
 * all seven values, so lists of operations compare element by element.
 */
package net.elsaza.liverig.plugin.wells.well.intervention.drilling_sections;

import java.util.Objects;

/**
 * An operation carried out in a drilling section, with the time and depth range inherited from
 * Dated. Compared by value, because DrillingSection.equals compares its operation lists.
 */
public class Operation extends Dated {
    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an Operation subclass never equals a plain
        // Operation.
        if (o == null || getClass() != o.getClass()) return false;
        Operation that = (Operation) o;
        // Inherited values are read through Dated's getters instead of calling super.equals, so
        // only these five values of Dated take part.
        return Objects.equals(name, that.name) &&
                Objects.equals(description, that.description) &&
                Objects.equals(getBegin(), that.getBegin()) &&
                Objects.equals(getTimeZone(), that.getTimeZone()) &&
                Objects.equals(getEnd(), that.getEnd()) &&
                Objects.equals(getBegin_md(), that.getBegin_md()) &&
                Objects.equals(getEnd_md(), that.getEnd_md());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the values equals compares, so equal operations hash alike.
        return Objects.hash(name, description, getBegin(), getTimeZone(), getEnd(), getBegin_md(), getEnd_md());
    }
}
