/*
 * Index range of a log: a start and an end value, each with its own unit, plus an index type,
 * built on LogRange. equals, hashCode and isEmpty all combine these fields with the parent's.
 */
package net.elsaza.liverig.talvitro.objects;

import com.google.common.base.Strings;

import java.util.Objects;

public class LogIndex extends LogRange {

    /**
     * Boxed Doubles let an unset bound stay null, which isEmpty relies on.
     */
    private Double startIndex;
    private String startIndexUom;
    private Double endIndex;
    private String endIndexUom;
    /**
     * indexType is left out of equals, hashCode and isEmpty, so two indexes that differ only in
     * type compare equal.
     */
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

    /**
     * The exact-class check keeps the relation symmetric with LogDepthIndex, which adds fields.
     * Double values are compared with Double.equals, so 0.0 and -0.0 differ and NaN equals NaN.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        LogIndex index = (LogIndex) o;
        return Objects.equals(startIndex, index.startIndex) &&
                Objects.equals(startIndexUom, index.startIndexUom) &&
                Objects.equals(endIndex, index.endIndex) &&
                Objects.equals(endIndexUom, index.endIndexUom);
    }

    /**
     * Uses the same fields as equals, together with the parent hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), startIndex, startIndexUom, endIndex, endIndexUom);
    }

    /**
     * All four fields must be unset, and the parent must also be empty. A startIndex of 0.0 is not
     * null, so it makes the index non-empty, while a uom of "" counts as unset.
     */
    @Override
    public boolean isEmpty() {
        return super.isEmpty()
                && startIndex == null && Strings.isNullOrEmpty(startIndexUom)
                && endIndex == null && Strings.isNullOrEmpty(endIndexUom);
    }

}
