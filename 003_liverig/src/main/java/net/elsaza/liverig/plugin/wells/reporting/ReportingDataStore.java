/*
 * Builds the weekly admin report for the wells plugin. createReport collects a fresh snapshot of
 * wells by status, users by enabled flag, dashboards, and last week's alert counts by severity. It
 * stores that snapshot in the plugin settings and hands each part, together with the matching part
 * saved by the previous run, to a DTO. getReportHTML renders a report DTO into HTML through a
 * FreeMarker template chosen by locale. The settings node is the only state kept between runs, and
 * each createReport call replaces it.
 */
package net.elsaza.liverig.plugin.wells.reporting;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.Version;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.elsaza.live.EntityContext;
import net.elsaza.live.Live;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.model.User;
import net.elsaza.live.queries.AllDashboards;
import net.elsaza.live.queries.AllUsers;
import net.elsaza.live.util.SyncQuery;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.wells.reporting.entities.dto.AlertDataDTO;
import net.elsaza.liverig.plugin.wells.reporting.entities.dto.DashboardDataDTO;
import net.elsaza.liverig.plugin.wells.reporting.entities.dto.ReportDataDTO;
import net.elsaza.liverig.plugin.wells.reporting.entities.dto.UserDataDTO;
import net.elsaza.liverig.plugin.wells.reporting.entities.dto.WellDataDTO;
import net.elsaza.liverig.plugin.wells.reporting.entities.settings.AlertData;
import net.elsaza.liverig.plugin.wells.reporting.entities.settings.DashboardData;
import net.elsaza.liverig.plugin.wells.reporting.entities.settings.ReportData;
import net.elsaza.liverig.plugin.wells.reporting.entities.settings.UserData;
import net.elsaza.liverig.plugin.wells.reporting.entities.settings.WellData;
import net.elsaza.liverig.plugin.wells.well.Well;
import net.elsaza.liverig.plugin.wells.well.WellService;
import net.elsaza.liverig.plugin.wells.well.WellStatus;

public class ReportingDataStore {
    public static final String PLUGIN_WELLS = "plugin-wells";

    private final Live live;
    /**
     * Points at the plugin-wells home, then reporting/data. It holds the single ReportData
     * snapshot that the next report is compared against.
     */
    private final SettingsNode settingsNode;
    private final WellService wellService;
    private final EntityContext entityContext;

    public ReportingDataStore(Live live, WellService wellService, EntityContext entityContext){
        this.live = live;
        this.settingsNode = live.settings().as(PLUGIN_WELLS)
                .home()
                .cd("reporting")
                .cd("data");
        this.wellService = wellService;
        this.entityContext = entityContext;
    }

    public ReportDataDTO createReport(Locale locale) throws Exception {

        String liveURL = live.web().getSystemUrl();
        // The previous snapshot is read before the new one is saved; reversing these steps would
        // make each part compare the new data with itself. On the first run every old part is
        // null.
        ReportData oldReportData = getSavedReportData();
        ReportData newReportData = getCurrentReportData();
        // Saved before the null check below, so the next run compares against this snapshot even
        // if this call throws.
        saveReportData(newReportData);

        WellData wellData = newReportData.getWellData();
        UserData userData = newReportData.getUserData();
        DashboardData dashboardData = newReportData.getDashboardData();
        AlertData alertData = newReportData.getAlertData();

        if(null == wellData || null == userData || null == dashboardData || null == alertData){
            throw new Exception("Invalid report data");
        }

        WellDataDTO wellDataDTO = new WellDataDTO(liveURL, oldReportData.getWellData(), wellData);
        UserDataDTO userDataDTO = new UserDataDTO(liveURL, oldReportData.getUserData(), userData);
        DashboardDataDTO dashboardDataDTO = new DashboardDataDTO(liveURL, oldReportData.getDashboardData(), dashboardData);
        AlertDataDTO alertDataDTO = new AlertDataDTO(oldReportData.getAlertData(), alertData);

        // The date is formatted with the full weekday name, abbreviated month and two-digit day in
        // the given locale, using the time from the live clock.
        long now = live.time().clock().now();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM dd", locale);

        return new ReportDataDTO(sdf.format(new Date(now)), liveURL, wellDataDTO, userDataDTO, dashboardDataDTO, alertDataDTO);
    }

    private ReportData getSavedReportData(){
        // With no stored snapshot, this returns a ReportData whose parts are all null, so callers
        // can read its parts without checking the report itself for null.
        ReportData reportData = settingsNode.get(ReportData.class);
        if(reportData == null){
             return new ReportData(null, null, null, null, null);
        }
        return reportData;
    }

    private ReportData getCurrentReportData() throws Exception {
        List<Well> wells = wellService.list();
        Set<WellData.WellInfo> plannedWells = new LinkedHashSet<>();
        Set<WellData.WellInfo> activeWells = new LinkedHashSet<>();
        Set<WellData.WellInfo> doneWells = new LinkedHashSet<>();
        // Each well goes into one of three sets by status, and any other status is left out of the
        // report. LinkedHashSet keeps the list order and drops an entry equal to one already
        // added.
        wells.forEach(well -> {
            WellData.WellInfo info = new WellData.WellInfo(well.getId(), well.getName());
            if(WellStatus.PLANNED.equals(well.getStatus())){
                plannedWells.add(info);
            } else if(WellStatus.ACTIVE.equals(well.getStatus())){
                activeWells.add(info);
            } else if(WellStatus.FINISHED.equals(well.getStatus())){
                doneWells.add(info);
            }
        });
        WellData wellData = new WellData(plannedWells, activeWells, doneWells);

        // Users are read inside a transaction and copied into a list so they can be used after it
        // ends.
        EntityContext entityContext = live.data().getContext();
        List<User> users = entityContext.inTransaction(()-> new ArrayList<>(entityContext.find(new AllUsers()).getEntities()));
        Set<UserData.UserInfo> activeUsers = new LinkedHashSet<>();
        Set<UserData.UserInfo> inactiveUsers = new LinkedHashSet<>();
        users.forEach(user -> {
            // A null or empty display name falls back to the username. Disabled users are listed
            // as inactive.
            String displayName = user.getName();
            if(Strings.isNullOrEmpty(displayName)){
                displayName = user.getUsername();
            }
            UserData.UserInfo info = new UserData.UserInfo(user.getId().toString(), displayName);
            if (user.isEnabled()) {
                activeUsers.add(info);
            } else{
                inactiveUsers.add(info);
            }
        });
        UserData userData = new UserData(activeUsers, inactiveUsers);

        Set<DashboardData.DashboardInfo> dashboards = entityContext.inTransaction(()-> entityContext.find(new AllDashboards()).getEntities()
                .stream()
                .map(dashboard -> new DashboardData.DashboardInfo(dashboard.getId().toString(), dashboard.getTitle()))
                .collect(Collectors.toCollection(LinkedHashSet::new)));
        DashboardData dashboardData = new DashboardData(dashboards);
        AlertData alertData = queryAlertData();
        // The snapshot is stamped with the live clock time at which it was built.
        return new ReportData(wellData, userData, dashboardData, alertData, live.time().clock().now());
    }

    private AlertData queryAlertData() throws Exception {
        // Atomic holders are used because the lambda below can only assign through effectively
        // final references. A severity absent from the results stays at 0.
        AtomicInteger countInfo = new AtomicInteger(0);
        AtomicInteger countWarn = new AtomicInteger(0);
        AtomicInteger countError = new AtomicInteger(0);
        AtomicInteger countFatal = new AtomicInteger(0);

        List<Map<String, Object>> result = new ArrayList<>();
        // Counts rule alerts by severity per day over the last week and keeps the latest result.
        // The listener appends every event, historical or not, to result.
        Query query = new Query("pipes", "rulealert => count() by severity over last week every day => @latest")
                .span("last week")
                .listenWith(new SyncQuery.Listener() {
                    @Override
                    public void onEvent(QueryEvent event, boolean history) {
                        result.addAll(event);
                    }
            });

        SyncQuery.runSyncQueries(live.engine(), query);

        result.forEach(event -> {
            if(event.containsKey("severity")){
                String severity = event.get("severity").toString();
                if("INFO".equals(severity)){
                    // Counts arrive as text and are parsed as a double, then truncated, so "12.0"
                    // gives 12. If a severity appears in more than one event the last one wins,
                    // and other severities are ignored.
                    countInfo.set((int) Double.parseDouble(event.get("count").toString()));
                } else if("WARN".equals(severity)){
                    countWarn.set((int) Double.parseDouble(event.get("count").toString()));
                } else if("ERROR".equals(severity)){
                    countError.set((int) Double.parseDouble(event.get("count").toString()));
                } else if("FATAL".equals(severity)){
                    countFatal.set((int) Double.parseDouble(event.get("count").toString()));
                }
            }
        });

        return new AlertData(countInfo.get(), countWarn.get(), countError.get(), countFatal.get());
    }

    private void saveReportData(ReportData newReportData){
        // Overwrites the whole stored snapshot.
        settingsNode.set(newReportData);
    }

    public String getReportHTML(String companyName, ReportDataDTO reportData, Locale locale) throws Exception {

        // A new Configuration is built on every call. Templates load from the templates path
        // relative to this class, and template errors are rethrown rather than written into the
        // output.
        Configuration cfg = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        cfg.setClassForTemplateLoading(ReportingDataStore.class,"templates");
        cfg.setIncompatibleImprovements(new Version(2, 3, 20));
        cfg.setDefaultEncoding("UTF-8");
        cfg.setLocale(locale);
        cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        // The template name comes from the locale in lower case, so en_US loads
        // en_us-AdminReport.ftl. A locale without a country yields en_-AdminReport.ftl.
        Template template = cfg.getTemplate(locale.getLanguage().toLowerCase(Locale.ROOT)+"_"+locale.getCountry().toLowerCase(Locale.ROOT)+"-AdminReport.ftl");

        StringWriter stringWriter = new StringWriter();
        // The template sees only two variables, companyName and report.
        Map<String, Object> input = new HashMap<>();
        {
            input.put("companyName", companyName);
            input.put("report", reportData);
        }
        template.process(input, stringWriter);
        return stringWriter.toString();
    }
}
