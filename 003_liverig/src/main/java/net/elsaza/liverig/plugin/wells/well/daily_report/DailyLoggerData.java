package net.elsaza.liverig.plugin.wells.well.daily_report;

import java.util.Map;

/**
 * One daily report of a well: the report values, the day it is for (epoch milliseconds) and the
 * well and, optionally, the intervention it belongs to. Stored as the body of an
 * __interventionDailyLogs event.
 */
public class DailyLoggerData {
    private Map<String, Object> data;
    private long date;
    private String wellId;
    private String interventionId;

    public Map<String, Object> getData() {
        return data;
    }

    /**
     * Takes any map, as read back from a stored event; its keys are strings.
     */
    @SuppressWarnings("unchecked")
    public void setData(Map<?, ?> data) {
        this.data = (Map<String, Object>) data;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getWellId() {
        return wellId;
    }

    public void setWellId(String wellId) {
        this.wellId = wellId;
    }

    public String getInterventionId() {
        return interventionId;
    }

    public void setInterventionId(String interventionId) {
        this.interventionId = interventionId;
    }
}
