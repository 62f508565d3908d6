/*
 * Adds the index description shared by log headers to the uid and name inherited from UidName.
 * Subclasses differ in how they describe curves; this base only holds values and applies no rules.
 */
package net.elsaza.liverig.talvitro.objects;

public abstract class AbstractLogHeader extends UidName {
    /**
     * A free-form string, separate from the LogIndexType held inside LogIndex; nothing here keeps
     * the two in step.
     */
    private String indexType;
    private LogIndex index;
    /**
     * Both index and dateTimeIndex can be set at once; no code here picks one over the other.
     */
    private LogDateTimeIndex dateTimeIndex;

    public String getIndexType() {
        return indexType;
    }

    public void setIndexType(String indexType) {
        this.indexType = indexType;
    }

    public LogIndex getIndex() {
        return index;
    }

    public void setIndex(LogIndex index) {
        this.index = index;
    }

    public LogDateTimeIndex getDateTimeIndex() {
        return dateTimeIndex;
    }

    public void setDateTimeIndex(LogDateTimeIndex dateTimeIndex) {
        this.dateTimeIndex = dateTimeIndex;
    }
}
