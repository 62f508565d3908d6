/*
 * Declares one factory method for each kind of server request, so callers can build requests
 * without choosing a protocol version. List methods take a HeaderElements to control how much of
 * each header comes back. Single objects come in header and data pairs, and the data form adds a
 * range for the types that page by index. appendLogData is the only method that returns an Update
 * instead of a query.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.List;
import java.util.Map;

import net.elsaza.liverig.talvitro.HeaderElements;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.LogHeader;
import net.elsaza.liverig.talvitro.objects.LogIndex;
import net.elsaza.liverig.talvitro.objects.LogRange;

public interface QueryFactory {
    CapabilityQuery getCapability();

    WellListQuery listWells(TalvitroFilters filters);

    WellboreListQuery listWellbores(String uidWell);

    /**
     * How much of HeaderElements is used depends on the implementation.
     */
    LogListQuery listLogs(String uidWell, String uidWellbore, TalvitroFilters filters, HeaderElements header);

    MudLogListQuery listMudLogs(String uidWell, String uidWellbore, TalvitroFilters filters, HeaderElements header);

    TrajectoryListQuery listTrajectories(String uidWell, String uidWellbore, TalvitroFilters filters, HeaderElements header);

    WellboreGeometryListQuery listWellboreGeometries(String uidWell, String uidWellbore, HeaderElements header);

    TubularListQuery listTubulars(String uidWell, String uidWellbore, TalvitroFilters filters, HeaderElements header);

    MessageListQuery listMessages(String uidWell, String uidWellbore);

    LogQuery getLogHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw);

    /**
     * Logs take a LogRange for their data range, while mud logs and trajectories take a LogIndex.
     */
    LogQuery getLogData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogRange range, boolean raw);

    MudLogQuery getMudLogHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw);

    MudLogQuery getMudLogData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogIndex range, boolean raw);

    TrajectoryQuery getTrajectoryHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw);

    TrajectoryQuery getTrajectoryData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogIndex range, boolean raw);

    WellboreGeometryQuery getWellboreGeometryHeader(String uidWell, String uidWellbore, String uid, boolean raw);

    /**
     * Wellbore geometry takes neither filters nor a range in either form.
     */
    WellboreGeometryQuery getWellboreGeometryData(String uidWell, String uidWellbore, String uid, boolean raw);

    TubularQuery getTubularHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw);

    TubularQuery getTubularData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw);

    /**
     * Messages have a single get method, with no header and data split.
     */
    MessageQuery getMessage(String uidWell, String uidWellbore, String uid, boolean raw);

    /**
     * Builds a write request that appends a batch of rows to the log described by the header.
     */
    Update appendLogData(LogHeader header, List<Map<String, Object>> dataBatch);
}
