/*
 * Adds start and end index values with their units, plus an index type, to the step increment data
 * of LogRange. It extends the superclass's equality, hashing and emptiness checks to the start and
 * end fields.
 */
package net.elsaza.liverig.talvitro.objects;

import java.util.Objects;

import net.elsaza.liverig.plugin.guava.base.Strings;

public class LogIndex extends LogRange {

    private Double startIndex;
    private String startIndexUom;
    private Double endIndex;
    private String endIndexUom;
    private LogIndexType indexType;

    public Double getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Double startIndex) {
        this.startIndex = startIndex;
    }

    public String getStartIndexUom() {
        return startIndexUom;
    }

    public void setStartIndexUom(String startIndexUom) {
        this.startIndexUom = startIndexUom;
    }

    public Double getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(Double endIndex) {
        this.endIndex = endIndex;
    }

    public String getEndIndexUom() {
        return endIndexUom;
    }

    public void setEndIndexUom(String endIndexUom) {
        this.endIndexUom = endIndexUom;
    }

    public LogIndexType getIndexType() {
        return indexType;
    }

    public void setIndexType(LogIndexType indexType) {
        this.indexType = indexType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // LogRange.equals runs first, so the step increment and its unit must also match.
        if (!super.equals(o)) return false;
        LogIndex index = (LogIndex) o;
        return Objects.equals(startIndex, index.startIndex) &&
                Objects.equals(startIndexUom, index.startIndexUom) &&
                Objects.equals(endIndex, index.endIndex) &&
                Objects.equals(endIndexUom, index.endIndexUom);
    }

    @Override
    public int hashCode() {
        // The superclass hash is folded in, which keeps hashCode consistent with equals across
        // both levels.
        return Objects.hash(super.hashCode(), startIndex, startIndexUom, endIndex, endIndexUom);
    }

    @Override
    public boolean isEmpty() {
        // Empty means that none of these fields carries data, and an empty unit string counts the
        // same as null; an index whose only set field is startIndexUom = "" is still empty.
        return super.isEmpty() && startIndex == null && Strings.isNullOrEmpty(startIndexUom)
                && endIndex == null && Strings.isNullOrEmpty(endIndexUom);
    }
}
