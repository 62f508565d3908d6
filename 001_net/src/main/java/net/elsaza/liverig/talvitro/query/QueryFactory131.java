/*
 * Builds the 1.3.1 version of every request. Each method does no more than call the constructor of
 * the matching 1.3.1 class. The class keeps no state, so one instance can serve any number of
 * requests. Header and data forms of a type differ only in their range and in one boolean, false
 * for the header and true for the data.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.List;
import java.util.Map;

import net.elsaza.liverig.talvitro.HeaderElements;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.LogHeader;
import net.elsaza.liverig.talvitro.objects.LogIndex;
import net.elsaza.liverig.talvitro.objects.LogRange;

public class QueryFactory131 implements QueryFactory {
    @Override
    public CapabilityQuery getCapability() {
        return new CapabilityQuery131();
    }

    @Override
    public WellListQuery listWells(TalvitroFilters filters) {
        return new WellListQuery131(filters);
    }

    @Override
    public WellboreListQuery listWellbores(String uidWell) {
        return new WellboreListQuery131(uidWell);
    }

    @Override
    public LogListQuery listLogs(String uidWell, String uidWellbore, TalvitroFilters filters, HeaderElements header) {
        // Logs receive the whole HeaderElements. Each other list query receives only hasIndex(),
        // so any other setting in HeaderElements has no effect on those lists.
        return new LogListQuery131(uidWell, uidWellbore, filters, header);
    }

    @Override
    public MudLogListQuery listMudLogs(String uidWell, String uidWellbore, TalvitroFilters filters, HeaderElements header) {
        // hasIndex() becomes the header flag that MudLogListQuery131 passes to its superclass.
        return new MudLogListQuery131(uidWell, uidWellbore, filters, header.hasIndex());
    }

    @Override
    public TrajectoryListQuery listTrajectories(String uidWell, String uidWellbore, TalvitroFilters filters, HeaderElements header) {
        return new TrajectoryListQuery131(uidWell, uidWellbore, filters, header.hasIndex());
    }

    @Override
    public WellboreGeometryListQuery listWellboreGeometries(String uidWell, String uidWellbore, HeaderElements header) {
        return new WellboreGeometryListQuery131(uidWell, uidWellbore, header.hasIndex());
    }

    @Override
    public TubularListQuery listTubulars(String uidWell, String uidWellbore, TalvitroFilters filters, HeaderElements header) {
        return new TubularListQuery131(uidWell, uidWellbore, filters, header.hasIndex());
    }

    @Override
    public MessageListQuery listMessages(String uidWell, String uidWellbore) {
        return new MessageListQuery131(uidWell, uidWellbore);
    }

    @Override
    public LogQuery getLogHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw) {
        // A header request passes a null range and false. getLogData below passes the caller's
        // range and true.
        return new LogQuery131(uidWell, uidWellbore, uid, filters, null, false, raw);
    }

    @Override
    public LogQuery getLogData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogRange range, boolean raw) {
        return new LogQuery131(uidWell, uidWellbore, uid, filters, range, true, raw);
    }

    @Override
    public MudLogQuery getMudLogHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw) {
        // false means no geology interval list is created, so the result's data stays null.
        return new MudLogQuery131(uidWell, uidWellbore, uid, filters, null, false, raw);
    }

    @Override
    public MudLogQuery getMudLogData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogIndex range, boolean raw) {
        // true makes MudLogQuery131 create the interval list before parsing, so each accepted
        // event adds an interval.
        return new MudLogQuery131(uidWell, uidWellbore, uid, filters, range, true, raw);
    }

    @Override
    public TrajectoryQuery getTrajectoryHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw) {
        return new TrajectoryQuery131(uidWell, uidWellbore, uid, filters, null, false, raw);
    }

    @Override
    public TrajectoryQuery getTrajectoryData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogIndex range, boolean raw) {
        return new TrajectoryQuery131(uidWell, uidWellbore, uid, filters, range, true, raw);
    }

    @Override
    public WellboreGeometryQuery getWellboreGeometryHeader(String uidWell, String uidWellbore, String uid, boolean raw) {
        // Header and data for wellbore geometry differ only in the boolean, because this type
        // takes no range.
        return new WellboreGeometryQuery131(uidWell, uidWellbore, uid, false, raw);
    }

    @Override
    public WellboreGeometryQuery getWellboreGeometryData(String uidWell, String uidWellbore, String uid, boolean raw) {
        return new WellboreGeometryQuery131(uidWell, uidWellbore, uid, true, raw);
    }

    @Override
    public TubularQuery getTubularHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw) {
        // Tubulars take filters but no range. The boolean alone separates the header request from
        // the data request.
        return new TubularQuery131(uidWell, uidWellbore, uid, filters, false, raw);
    }

    @Override
    public TubularQuery getTubularData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw) {
        return new TubularQuery131(uidWell, uidWellbore, uid, filters, true, raw);
    }

    @Override
    public MessageQuery getMessage(String uidWell, String uidWellbore, String uid, boolean raw) {
        // The uid names the one message to fetch. raw only decides whether the reply XML is kept
        // in the result.
        return new MessageQuery131(uidWell, uidWellbore, uid, raw);
    }

    @Override
    public Update appendLogData(LogHeader header, List<Map<String, Object>> data) {
        // The batch is passed to LogUpdate131 together with the header. This factory does no
        // checking or copying of either one.
        return new LogUpdate131(header, data);
    }
}
