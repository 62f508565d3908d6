/*
 * Backs the QueryFactory interface for TALVITRO 2.0 servers, building LogListQuery20 and
 * LogQuery20 objects for the log calls it supports. The three supported methods drop the
 * TalvitroFilters argument, so filters given to a 2.0 factory have no effect on the query built.
 * Every other method throws at once with its method name as the message, before any query exists.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.List;
import java.util.Map;

import net.elsaza.liverig.talvitro.HeaderElements;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.LogHeader;
import net.elsaza.liverig.talvitro.objects.LogIndex;
import net.elsaza.liverig.talvitro.objects.LogRange;

/**
 * TALVITRO 2.0 support covers only log listing and log header or data reads; every other method
 * throws UnsupportedOperationException, so callers must choose the factory by server version
 * before calling.
 */
public class QueryFactory20 implements QueryFactory {
    @Override
    public CapabilityQuery getCapability() {
        throw new UnsupportedOperationException("getCapability");
    }

    @Override
    public WellListQuery listWells(TalvitroFilters filters) {
        throw new UnsupportedOperationException("listWells");
    }

    @Override
    public WellboreListQuery listWellbores(String uidWell) {
        throw new UnsupportedOperationException("listWellbores");
    }

    @Override
    public LogListQuery listLogs(String uidWell, String uidWellbore, TalvitroFilters filters, HeaderElements header) {
        // The filters argument is not forwarded to the query. The result depends only on the well
        // and wellbore identifiers and on header.hasIndex(), which needs a non-null header.
        return new LogListQuery20(uidWell, uidWellbore, header.hasIndex());
    }

    @Override
    public MudLogListQuery listMudLogs(String uidWell, String uidWellbore, TalvitroFilters filters, HeaderElements header) {
        throw new UnsupportedOperationException("listMudLogs");
    }

    @Override
    public MessageListQuery listMessages(String uidWell, String uidWellbore) {
        throw new UnsupportedOperationException("listMessages");
    }

    @Override
    public TrajectoryListQuery listTrajectories(String uidWell, String uidWellbore, TalvitroFilters filters, HeaderElements header) {
        throw new UnsupportedOperationException("listTrajectories");
    }

    @Override
    public WellboreGeometryListQuery listWellboreGeometries(String uidWell, String uidWellbore, HeaderElements header) {
        throw new UnsupportedOperationException("listWellboreGeometries");
    }

    @Override
    public TubularListQuery listTubulars(String uidWell, String uidWellbore, TalvitroFilters filters, HeaderElements header) {
        throw new UnsupportedOperationException("listTubulars");
    }

    @Override
    public LogQuery getLogHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw) {
        // The filters are dropped here as well. A null range and false for the data flag make this
        // a header-only read on the same LogQuery20 class that the data read uses.
        return new LogQuery20(uidWell, uidWellbore, uid, null, false, raw);
    }

    @Override
    public LogQuery getLogData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogRange range, boolean raw) {
        // The caller's LogRange and true select a data read. As with the header read, any filters
        // are ignored.
        return new LogQuery20(uidWell, uidWellbore, uid, range, true, raw);
    }

    @Override
    public MudLogQuery getMudLogHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw) {
        throw new UnsupportedOperationException("getMudLogHeader");
    }

    @Override
    public MudLogQuery getMudLogData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogIndex range, boolean raw) {
        throw new UnsupportedOperationException("getMudLogData");
    }

    @Override
    public TrajectoryQuery getTrajectoryHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw) {
        throw new UnsupportedOperationException("getTrajectoryHeader");
    }

    @Override
    public TrajectoryQuery getTrajectoryData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogIndex range, boolean raw) {
        throw new UnsupportedOperationException("getTrajectoryData");
    }

    @Override
    public WellboreGeometryQuery getWellboreGeometryHeader(String uidWell, String uidWellbore, String uid, boolean raw) {
        throw new UnsupportedOperationException("getWellboreGeometryHeader");
    }

    @Override
    public WellboreGeometryQuery getWellboreGeometryData(String uidWell, String uidWellbore, String uid, boolean raw) {
        throw new UnsupportedOperationException("getWellboreGeometryData");
    }

    @Override
    public TubularQuery getTubularHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw) {
        // This call and getTubularData both pass the same message string to the exception, so the
        // message alone does not tell which of the two was called.
        throw new UnsupportedOperationException("listTubulars");
    }

    @Override
    public TubularQuery getTubularData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw) {
        throw new UnsupportedOperationException("listTubulars");
    }

    @Override
    public MessageQuery getMessage(String uidWell, String uidWellbore, String uid, boolean raw) {
        throw new UnsupportedOperationException("getMessage");
    }

    @Override
    public Update appendLogData(LogHeader header, List<Map<String, Object>> data) {
        // Appending is not available through this factory. Callers that need updates must use a
        // factory that returns an Update.
        throw new UnsupportedOperationException("appendLogData");
    }
}
