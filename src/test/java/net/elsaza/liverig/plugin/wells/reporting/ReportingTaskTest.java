package net.elsaza.liverig.plugin.wells.reporting;

import static net.elsaza.liverig.plugin.HostTests.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;

import net.elsaza.live.EmailProvider;
import net.elsaza.live.EntityContext;
import net.elsaza.live.Live;
import net.elsaza.live.host.HostMain;
import net.elsaza.live.model.User;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.wells.WellsPlugin;
import net.elsaza.liverig.plugin.wells.well.Well;
import net.elsaza.liverig.plugin.wells.well.WellService;
import net.elsaza.liverig.plugin.wells.well.WellServiceRigConfigsCache;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The weekly report with the plugins started in the host stand-in, mailed through a recording
 * email provider.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class ReportingTaskTest {
    @TempDir
    Path extensions;

    @Test
    void mailsTheReportToEnabledAdminsOnly() throws Exception {
        try (HostMain host = HostMain.start(Arrays.asList("net.elsaza.liverig.plugin.Main", WellsPlugin.class.getName()),
                extensions, 0, "admin", "secret")) {
            Live live = host.live();
            EntityContext entities = live.data().getContext();
            AssetService assets = live.system().getPluginService(AssetService.class);
            WellService wellService = new WellService(new WellServiceRigConfigsCache(() -> assets.get("rig")), live.settings());
            wellService.save(well("Alpha-1"));
            wellService.save(well("Bravo-2"));
            entities.save(user(101, "ann", "ann@example.com", true, "ADMIN"));
            entities.save(user(102, "bob", "bob@example.com", true, "USER"));
            entities.save(user(103, "cid", "cid@example.com", false, "ADMIN"));
            live.settings().root().cd("core").cd("live.global").set(map("companyName", "Acme Drilling"));

            List<String[]> mails = new ArrayList<>();
            EmailProvider recorder = (subject, html, to) -> mails.add(new String[]{subject, html, to});
            ReportingTask task = new ReportingTask(entities, new ReportingDataStore(live, wellService, entities), recorder,
                    live.settings().root().cd("core").cd("live.global"));
            task.run(0, 0);

            assertEquals(1, mails.size());
            assertEquals("ann@example.com", mails.get(0)[2]);
            assertTrue(mails.get(0)[0].contains("Acme Drilling"), mails.get(0)[0]);
            assertTrue(mails.get(0)[1].contains("Acme Drilling"), mails.get(0)[1]);
            assertTrue(mails.get(0)[1].contains("Total wells: 2"), mails.get(0)[1]);

            // The next run compares with the snapshot this one saved.
            wellService.save(well("Charlie-3"));
            task.run(0, 0);
            assertTrue(mails.get(1)[1].contains(host.baseUrl() + "#/well/3\">Charlie-3</a>"), mails.get(1)[1]);
        }
    }

    private static Well well(String name) {
        Well well = new Well();
        well.setName(name);
        return well;
    }

    private static User user(int id, String username, String email, boolean enabled, String permission) {
        return new Gson().fromJson(new Gson().toJson(map("id", id, "username", username, "email", email,
                "enabled", enabled, "permissions", Arrays.asList(permission))), User.class);
    }
}
