/*
 * Date-time range of a log: a start and an end timestamp, kept as the text of the document, built
 * on LogRange. equals, hashCode and isEmpty combine the two bounds with the parent's step fields.
 */
package net.elsaza.liverig.talvitro.objects;

import com.google.common.base.Strings;

import java.util.Objects;

public class LogDateTimeIndex extends LogRange {

    private String startDateTimeIndex;
    private String endDateTimeIndex;

    public String getStartDateTimeIndex() {
        return startDateTimeIndex;
    }

    public void setStartDateTimeIndex(String startDateTimeIndex) {
        this.startDateTimeIndex = startDateTimeIndex;
    }

    public String getEndDateTimeIndex() {
        return endDateTimeIndex;
    }

    public void setEndDateTimeIndex(String endDateTimeIndex) {
        this.endDateTimeIndex = endDateTimeIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        LogDateTimeIndex index = (LogDateTimeIndex) o;
        return Objects.equals(startDateTimeIndex, index.startDateTimeIndex) &&
                Objects.equals(endDateTimeIndex, index.endDateTimeIndex);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), startDateTimeIndex, endDateTimeIndex);
    }

    /**
     * Both bounds must be null or "", and the parent must also be empty.
     */
    @Override
    public boolean isEmpty() {
        return super.isEmpty()
                && Strings.isNullOrEmpty(startDateTimeIndex)
                && Strings.isNullOrEmpty(endDateTimeIndex);
    }

}
