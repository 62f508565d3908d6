/*
 * Maps each QueryFactory request onto a TALVITRO 1.4.1 query or update class and passes
 * identifiers, filters and flags straight to that class's constructor. Header and data variants of
 * one object type share a class and differ only in the boolean they pass, together with a range
 * where the type takes one. Building a query does no I/O, and the caller runs it and then calls
 * its parse method on the result.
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
 * Builds TALVITRO 1.4.1 query objects; each method only constructs a query, nothing is sent until
 * the caller runs it.
 */
public class QueryFactory141 implements QueryFactory {
    @Override
    public CapabilityQuery getCapability() {
        return new CapabilityQuery141();
    }

    @Override
    public WellListQuery listWells(TalvitroFilters filters) {
        return new WellListQuery141(filters);
    }

    @Override
    public WellboreListQuery listWellbores(String uidWell) {
        return new WellboreListQuery141(uidWell);
    }

    @Override
    public LogListQuery listLogs(String uidWell, String uidWellbore, TalvitroFilters filters, HeaderElements header) {
        // Only header.hasIndex() is read from HeaderElements, so header must not be null. List
        // queries receive that one boolean rather than the whole element set.
        return new LogListQuery141(uidWell, uidWellbore, filters, header.hasIndex());
    }

    @Override
    public MudLogListQuery listMudLogs(String uidWell, String uidWellbore, TalvitroFilters filters, HeaderElements header) {
        return new MudLogListQuery141(uidWell, uidWellbore, filters, header.hasIndex());
    }

    @Override
    public TrajectoryListQuery listTrajectories(String uidWell, String uidWellbore, TalvitroFilters filters, HeaderElements header) {
        return new TrajectoryListQuery141(uidWell, uidWellbore, filters, header.hasIndex());
    }

    @Override
    public WellboreGeometryListQuery listWellboreGeometries(String uidWell, String uidWellbore, HeaderElements header) {
        return new WellboreGeometryListQuery141(uidWell, uidWellbore, header.hasIndex());
    }

    @Override
    public TubularListQuery listTubulars(String uidWell, String uidWellbore, TalvitroFilters filters, HeaderElements header) {
        return new TubularListQuery141(uidWell, uidWellbore, filters, header.hasIndex());
    }

    @Override
    public MessageListQuery listMessages(String uidWell, String uidWellbore) {
        return new MessageListQuery141(uidWell, uidWellbore);
    }

    @Override
    public LogQuery getLogHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw) {
        // A header read passes a null range and false for the data flag. The matching data method
        // passes the caller's range and true instead, so the two reads share one query class.
        return new LogQuery141(uidWell, uidWellbore, uid, filters, null, false, raw);
    }

    @Override
    public LogQuery getLogData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogRange range, boolean raw) {
        return new LogQuery141(uidWell, uidWellbore, uid, filters, range, true, raw);
    }

    @Override
    public MudLogQuery getMudLogHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw) {
        return new MudLogQuery141(uidWell, uidWellbore, uid, filters, null, false, raw);
    }

    @Override
    public MudLogQuery getMudLogData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogIndex range, boolean raw) {
        // Mud log and trajectory data take a LogIndex range, whereas log data takes a LogRange.
        // The bound type therefore differs by object kind.
        return new MudLogQuery141(uidWell, uidWellbore, uid, filters, range, true, raw);
    }

    @Override
    public TrajectoryQuery getTrajectoryHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw) {
        return new TrajectoryQuery141(uidWell, uidWellbore, uid, filters, null, false, raw);
    }

    @Override
    public TrajectoryQuery getTrajectoryData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogIndex range, boolean raw) {
        return new TrajectoryQuery141(uidWell, uidWellbore, uid, filters, range, true, raw);
    }

    @Override
    public WellboreGeometryQuery getWellboreGeometryHeader(String uidWell, String uidWellbore, String uid, boolean raw) {
        // Wellbore geometry takes neither filters nor a range, so only the header or data boolean
        // separates these two calls.
        return new WellboreGeometryQuery141(uidWell, uidWellbore, uid, false, raw);
    }

    @Override
    public WellboreGeometryQuery getWellboreGeometryData(String uidWell, String uidWellbore, String uid, boolean raw) {
        return new WellboreGeometryQuery141(uidWell, uidWellbore, uid, true, raw);
    }

    @Override
    public TubularQuery getTubularHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw) {
        // Tubular reads take filters but no range. The header or data choice is the only
        // difference between the two methods.
        return new TubularQuery141(uidWell, uidWellbore, uid, filters, false, raw);
    }

    @Override
    public TubularQuery getTubularData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw) {
        return new TubularQuery141(uidWell, uidWellbore, uid, filters, true, raw);
    }

    @Override
    public MessageQuery getMessage(String uidWell, String uidWellbore, String uid, boolean raw) {
        return new MessageQuery141(uidWell, uidWellbore, uid, raw);
    }

    @Override
    public Update appendLogData(LogHeader header, List<Map<String, Object>> data) {
        // Unlike the other methods, this one returns an Update. The log header and the row maps
        // are handed to LogUpdate141 unchanged.
        return new LogUpdate141(header, data);
    }
}
