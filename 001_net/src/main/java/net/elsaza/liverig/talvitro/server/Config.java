/*
 * Declares the data source a TALVITRO server reads from: capabilities per API version, wells,
 * wellbores and logs looked up by their parent uids, and reading and appending log rows.
 * Collection lookups are annotated never null. Single-object lookups may return null when nothing
 * matches.
 */
package net.elsaza.liverig.talvitro.server;

import java.util.List;
import java.util.Map;

import net.elsaza.liverig.talvitro.objects.ApiVers;
import net.elsaza.liverig.talvitro.objects.CapServer;
import net.elsaza.liverig.talvitro.objects.LogDateTimeIndex;
import net.elsaza.liverig.talvitro.objects.LogIndex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Config {
    @NotNull
    CapServer getCap(ApiVers apiVers);

    @NotNull
    Iterable<Well> getWells();

    @Nullable
    Well getWell(String uidWell);

    @NotNull
    Iterable<Wellbore> getWellbores(String uidWell);

    @Nullable
    Wellbore getWellbore(String uidWell, String uid);

    @NotNull
    Iterable<Log> getLogs(String uidWell, String uidWellbore);

    @Nullable
    Log getLog(String uidWell, String uidWellbore, String uid);

    @NotNull
    List<Map<String, String>> getLogData(Log log, LogIndex index, LogDateTimeIndex dateTimeIndex);

    void appendLogData(Log log, Map<String, String> index, Map<String, String> values);
}
