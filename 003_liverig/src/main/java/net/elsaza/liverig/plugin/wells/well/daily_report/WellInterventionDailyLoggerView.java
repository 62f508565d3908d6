/*
 * Mutable holder that carries one daily log entry, with a timezone, an intervention id and a
 * permission view, between callers and WellInterventionDailyLoggerViewService. The service reads
 * the timezone when saving and returns views with only the log entry filled.
 */
package net.elsaza.liverig.plugin.wells.well.daily_report;

import net.elsaza.liverig.plugin.assets.AssetPermissionView;

public class WellInterventionDailyLoggerView {

    /**
     * Zone id that updateFromView passes on to decide which calendar day counts as the day of the
     * log being replaced.
     */
    private String timezone;
    private String interventionId;
    private DailyLoggerData dailyLoggerData;
    /**
     * When null, the service's toPermissionView substitutes a "well" permission view built from an
     * empty Asset.
     */
    private AssetPermissionView permissionView;

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getInterventionId() {
        return interventionId;
    }

    public void setInterventionId(String interventionId) {
        this.interventionId = interventionId;
    }

    public DailyLoggerData getDailyLoggerData() {
        return dailyLoggerData;
    }

    public void setDailyLoggerData(DailyLoggerData dailyLoggerData) {
        this.dailyLoggerData = dailyLoggerData;
    }

    public AssetPermissionView getPermissionView() {
        return permissionView;
    }

    public void setPermissionView(AssetPermissionView permissionView) {
        this.permissionView = permissionView;
    }
}
