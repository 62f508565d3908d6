/*
 * Sets up the weekly admin report. It builds the report data store and requests a scheduler, then
 * registers one ReportingTask on a cron period with the entity context, email provider and global
 * settings before starting the scheduler context.
 */
package net.elsaza.liverig.plugin.wells.reporting;

import net.elsaza.live.EmailProvider;
import net.elsaza.live.EntityContext;
import net.elsaza.live.Live;
import net.elsaza.live.SettingsNode;
import net.elsaza.liverig.plugin.wells.well.WellService;
import net.elsaza.pipes.time.ClockScheduler;
import net.elsaza.pipes.time.CronPeriod;
import net.elsaza.pipes.time.Period;
import net.elsaza.pipes.time.SchedulerContext;

public class ReportingService {

    public void start(Live live, WellService wellService) throws Exception {

        EntityContext entityContext = live.data().getContext();
        ReportingDataStore store = new ReportingDataStore(live, wellService, entityContext);

        ClockScheduler executor = live.system().requestScheduler(4, "reports");

        Period period = new CronPeriod("0 0 10 * * mon");//every monday at 10:00
        SchedulerContext schedulerContext = executor.newContext();

        // Global core settings, from which the task reads the company name for the email subject
        // and the template.
        SettingsNode globalSettings = live.settings().root().cd("core").cd("live.global");
        EmailProvider emailProvider = live.engine().getMainEmailProvider();

        schedulerContext.schedule(period, new ReportingTask(entityContext, store, emailProvider, globalSettings));

        schedulerContext.start();
    }

}
