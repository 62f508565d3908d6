/*
 * Runs on each scheduled tick to email the weekly report to administrators. It reads the company
 * name from global settings and finds enabled users with an email who are superusers or hold the
 * ADMIN permission. It then builds the report once in a transaction, renders it to HTML and sends
 * the same content to each recipient. Exceptions are logged rather than thrown from run.
 */
package net.elsaza.liverig.plugin.wells.reporting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.elsaza.live.EmailProvider;
import net.elsaza.live.EntityContext;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.model.User;
import net.elsaza.live.queries.AllUsers;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.wells.reporting.entities.dto.ReportDataDTO;
import net.elsaza.pipes.time.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportingTask implements Task {

    private final static Logger LOGGER = LoggerFactory.getLogger(ReportingTask.class);
    private final EntityContext entityContext;
    private final ReportingDataStore store;
    private final EmailProvider emailProvider;
    private final SettingsNode globalSettings;

    ReportingTask(EntityContext entityContext, ReportingDataStore store, EmailProvider emailProvider, SettingsNode globalSettings) {
        this.entityContext = entityContext;
        this.store = store;
        this.emailProvider = emailProvider;
        this.globalSettings = globalSettings;
    }

    @Override
    public void run(long begin, long end) {
        LOGGER.info("Started reporting task");

        // Kept when the settings give no usable company name. Any exception during the lookup,
        // such as a missing key, is logged and leaves this value in place.
        String companyName = "Your company";

        try {
            String userCompanyName = ((Map)globalSettings.get(Map.class)).get("companyName").toString();
            if(!Strings.isNullOrEmpty(userCompanyName)){
                companyName = userCompanyName;
            }
        } catch (Exception e) {
            LOGGER.error("Unable to get company name", e);
        }

        try {
            List<User> adminsEmails = entityContext.inTransaction(()-> entityContext
                    .find(new AllUsers())
                    .getEntities()
                    .stream()
                    .filter(x-> !Strings.isNullOrEmpty(x.getEmail()) && x.isEnabled() && (x.isSuperuser() || x.getPermissions().contains("ADMIN")))
                    .collect(Collectors.toList()));
            // With no recipients the report is not built. createReport then saves no new snapshot,
            // so the next run compares against the older one.
            if(adminsEmails != null && adminsEmails.size() > 0){
                String companyNameString = companyName;
                List<String> failedEmails = new ArrayList<>();
                // The locale is fixed, so the en_us template and English date format are always
                // used.
                Locale locale = new Locale("en", "US");
                // createReport declares a checked Exception that the transaction lambda cannot
                // throw directly, so the exception passes through rethrow unchanged.
                ReportDataDTO reportData = entityContext.inTransaction(()-> {
                    try{
                        return store.createReport(locale);
                    }catch (Throwable t){
                        throw rethrow(t);
                    }
                });
                String content = store.getReportHTML(companyNameString, reportData, locale);
                adminsEmails.forEach(user -> {
                    try {
                        emailProvider.send("Elsaza Live - "+companyNameString+" weekly update", content, user.getEmail());
                    } catch (Exception e) {
                        // Only the first failure is logged with its stack trace. Every failed
                        // address is collected and listed once below.
                        if(failedEmails.isEmpty()){
                            LOGGER.error("Unable to send email", e);
                        }
                        failedEmails.add(user.getEmail());
                    }
                });
                if(!failedEmails.isEmpty()){
                    LOGGER.error("Unable to send the report for the following users: "+ String.join(", ", failedEmails));
                }
            }
        }catch (Exception e){
            LOGGER.error("Unable to send email", e);
        }
    }

    // Rethrows a checked exception from a lambda without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so the original throwable is thrown as is.
        // The RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
