/*
 * Wraps a TALVITRO store SOAP port with typed methods that list wells, wellbores and wellbore
 * objects, fetch their headers or data, append log rows and read server capabilities. Most read
 * methods take the same path: the query factory builds a query, getFromStore sends its type, query
 * text and options through the shared client, and the query's own parse method turns the returned
 * TALVITROResult into a typed object. The ...OrRaw methods go through getFromStoreOrRaw instead,
 * which returns store errors and parse failures inside a RawData rather than throwing the checked
 * exceptions. An optional options string, set through setOverwriteQueryOptions, is shared state
 * that replaces each query's options in getFromStore until it is reset to null; capability reads
 * and updates always keep their own options.
 */
package net.elsaza.liverig.talvitro;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;

import javax.xml.ws.WebServiceException;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.objects.AbstractLogHeader;
import net.elsaza.liverig.talvitro.objects.ApiVers;
import net.elsaza.liverig.talvitro.objects.CapClient;
import net.elsaza.liverig.talvitro.objects.CapServer;
import net.elsaza.liverig.talvitro.objects.LogData;
import net.elsaza.liverig.talvitro.objects.LogHeader;
import net.elsaza.liverig.talvitro.objects.LogIndex;
import net.elsaza.liverig.talvitro.objects.LogRange;
import net.elsaza.liverig.talvitro.objects.MessageData;
import net.elsaza.liverig.talvitro.objects.MessageHeader;
import net.elsaza.liverig.talvitro.objects.MudLogData;
import net.elsaza.liverig.talvitro.objects.MudLogHeader;
import net.elsaza.liverig.talvitro.objects.RawData;
import net.elsaza.liverig.talvitro.objects.TrajectoryData;
import net.elsaza.liverig.talvitro.objects.TrajectoryHeader;
import net.elsaza.liverig.talvitro.objects.TubularData;
import net.elsaza.liverig.talvitro.objects.TubularHeader;
import net.elsaza.liverig.talvitro.objects.WellUidName;
import net.elsaza.liverig.talvitro.objects.WellboreGeometryData;
import net.elsaza.liverig.talvitro.objects.WellboreGeometryHeader;
import net.elsaza.liverig.talvitro.objects.WellboreUidName;
import net.elsaza.liverig.talvitro.query.CapabilityQuery;
import net.elsaza.liverig.talvitro.query.LogListQuery;
import net.elsaza.liverig.talvitro.query.LogQuery;
import net.elsaza.liverig.talvitro.query.MessageListQuery;
import net.elsaza.liverig.talvitro.query.MessageQuery;
import net.elsaza.liverig.talvitro.query.MudLogListQuery;
import net.elsaza.liverig.talvitro.query.MudLogQuery;
import net.elsaza.liverig.talvitro.query.Query;
import net.elsaza.liverig.talvitro.query.QueryFactory;
import net.elsaza.liverig.talvitro.query.QueryFactory131;
import net.elsaza.liverig.talvitro.query.QueryFactory141;
import net.elsaza.liverig.talvitro.query.RawDataQuery;
import net.elsaza.liverig.talvitro.query.TrajectoryListQuery;
import net.elsaza.liverig.talvitro.query.TrajectoryQuery;
import net.elsaza.liverig.talvitro.query.TubularListQuery;
import net.elsaza.liverig.talvitro.query.TubularQuery;
import net.elsaza.liverig.talvitro.query.Update;
import net.elsaza.liverig.talvitro.query.WellListQuery;
import net.elsaza.liverig.talvitro.query.WellboreGeometryListQuery;
import net.elsaza.liverig.talvitro.query.WellboreGeometryQuery;
import net.elsaza.liverig.talvitro.query.WellboreListQuery;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talvitro.wsdl._120.StoreSoapPort;

/**
 * Entry point for TALVITRO store access. Every query is built by a factory chosen once from the
 * client's API version, sent through one StoreSoapPortClient, and parsed by the same query object
 * that built it.
 */
public class TALVITROClientFacade {

    private static final Logger LOGGER = LoggerFactory.getLogger(TALVITROClientFacade.class);
    /**
     * Used as both the connect timeout and the request timeout by the constructor that builds its
     * own port.
     */
    public static final int DEFAULT_TIMEOUT = 15000;
    /**
     * One client serves every store call made by this facade: reads, capability reads and updates.
     */
    private final StoreSoapPortClient client;
    /**
     * Fixed at construction from the client's API version, so all queries from one facade share
     * one TALVITRO version.
     */
    private final QueryFactory queryFactory;
    /**
     * When non-null, replaces the options of every query sent through getFromStore(Query); null
     * means each query keeps its own options.
     */
    @Nullable
    private String overwriteQueryOptions;

    /**
     * The capClient is used twice: its string form goes to the StoreSoapPortClient, and its API
     * version picks the query factory. A version other than TALVITRO_131 or TALVITRO_141 makes
     * queryFactoryFor throw IllegalArgumentException, so no facade is created.
     */
    public TALVITROClientFacade(StoreSoapPort port, CapClient capClient) {
        this.client = new StoreSoapPortClient(port, capClient.toString());
        this.queryFactory = queryFactoryFor(capClient.getApiVers());
    }

    /**
     * Builds a port for the given endpoint with username and password authentication and
     * DEFAULT_TIMEOUT for both timeouts, then hands it to the port-based constructor.
     */
    public TALVITROClientFacade(String address, String username, String password, CapClient capClient) {
        this(new StoreSoapPortBuilder()
                .endpointAddress(address)
                .authentication(username, password)
                .connectTimeout(DEFAULT_TIMEOUT)
                .requestTimeout(DEFAULT_TIMEOUT)
                .getPort(),
                capClient);
    }

    public StoreSoapPortClient getClient() {
        return client;
    }

    public StoreSoapPort getPort() {
        return client.getPort();
    }

    public QueryFactory getQueryFactory() {
        return queryFactory;
    }

    /**
     * Takes effect for every later list, get and ...OrRaw call, but not for getCap or updates;
     * passing null restores each query's own options.
     */
    public void setOverwriteQueryOptions(@Nullable String overwriteQueryOptions) {
        this.overwriteQueryOptions = overwriteQueryOptions;
    }

    /**
     * Capabilities come from client.getCap rather than getFromStore, and the reply is wrapped as a
     * SUCCESS result before parsing, so the options override does not apply here.
     */
    public List<CapServer> getCap() throws TALVITROException, ParseException {
        CapabilityQuery query = queryFactory.getCapability();
        return query.parse(getCapFromStore(query));
    }

    /**
     * Like the other list methods, returns whatever the query's parse method makes of the store
     * reply; a store error arrives as TALVITROException before parsing starts.
     */
    public List<WellUidName> listWells(TalvitroFilters filters) throws WebServiceException, TALVITROException,
            ParseException {
        WellListQuery query = queryFactory.listWells(filters);
        return query.parse(getFromStore(query));
    }

    public List<WellboreUidName> listWellbores(String uidWell) throws WebServiceException, TALVITROException,
            ParseException {
        WellboreListQuery query = queryFactory.listWellbores(uidWell);
        return query.parse(getFromStore(query));
    }

    /**
     * Shorthand for the four-argument overload with HeaderElements.ID_ONLY, which asks for
     * identifying header elements only; the other list overloads without a header argument do the
     * same.
     */
    public List<AbstractLogHeader> listLogs(String uidWell, String uidWellbore, TalvitroFilters filters)
            throws WebServiceException, TALVITROException, ParseException {
        return listLogs(uidWell, uidWellbore, filters, HeaderElements.ID_ONLY);
    }

    /**
     * The header argument decides how much of each log header the factory asks the store for.
     */
    public List<AbstractLogHeader> listLogs(String uidWell, String uidWellbore, TalvitroFilters filters,
            HeaderElements header) throws WebServiceException, TALVITROException, ParseException {
        LogListQuery query = queryFactory.listLogs(uidWell, uidWellbore, filters, header);
        return query.parse(getFromStore(query));
    }

    public List<MudLogHeader> listMudLogs(String uidWell, String uidWellbore, TalvitroFilters filters)
            throws WebServiceException, TALVITROException, ParseException {
        return listMudLogs(uidWell, uidWellbore, filters, HeaderElements.ID_ONLY);
    }

    public List<MudLogHeader> listMudLogs(String uidWell, String uidWellbore, TalvitroFilters filters,
            HeaderElements header) throws WebServiceException, TALVITROException, ParseException {
        MudLogListQuery query = queryFactory.listMudLogs(uidWell, uidWellbore, filters, header);
        return query.parse(getFromStore(query));
    }

    public List<TrajectoryHeader> listTrajectories(String uidWell, String uidWellbore, TalvitroFilters filters)
            throws WebServiceException, TALVITROException, ParseException {
        return listTrajectories(uidWell, uidWellbore, filters, HeaderElements.ID_ONLY);
    }

    public List<TrajectoryHeader> listTrajectories(String uidWell, String uidWellbore, TalvitroFilters filters,
            HeaderElements header) throws WebServiceException, TALVITROException, ParseException {
        TrajectoryListQuery query = queryFactory.listTrajectories(uidWell, uidWellbore, filters, header);
        return query.parse(getFromStore(query));
    }

    /**
     * Unlike most list methods, wellbore geometries take no filters.
     */
    public List<WellboreGeometryHeader> listWellboreGeometries(String uidWell, String uidWellbore)
            throws WebServiceException, TALVITROException, ParseException {
        return listWellboreGeometries(uidWell, uidWellbore, HeaderElements.ID_ONLY);
    }

    public List<WellboreGeometryHeader> listWellboreGeometries(String uidWell, String uidWellbore,
            HeaderElements header) throws WebServiceException, TALVITROException, ParseException {
        WellboreGeometryListQuery query = queryFactory.listWellboreGeometries(uidWell, uidWellbore, header);
        return query.parse(getFromStore(query));
    }

    public List<TubularHeader> listTubulars(String uidWell, String uidWellbore, TalvitroFilters filters)
            throws WebServiceException, TALVITROException, ParseException {
        return listTubulars(uidWell, uidWellbore, filters, HeaderElements.ID_ONLY);
    }

    public List<TubularHeader> listTubulars(String uidWell, String uidWellbore, TalvitroFilters filters,
            HeaderElements header) throws WebServiceException, TALVITROException, ParseException {
        TubularListQuery query = queryFactory.listTubulars(uidWell, uidWellbore, filters, header);
        return query.parse(getFromStore(query));
    }

    public List<MessageHeader> listMessages(String uidWell, String uidWellbore) throws WebServiceException,
            TALVITROException, ParseException {
        MessageListQuery query = queryFactory.listMessages(uidWell, uidWellbore);
        return query.parse(getFromStore(query));
    }

    /**
     * Builds the query with raw set to false and returns only the header part of the parsed
     * LogData.
     */
    public AbstractLogHeader getLogHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters)
            throws WebServiceException, TALVITROException, ParseException {
        return getLogHeader(uidWell, uidWellbore, uid, filters, false).getHeader();
    }

    /**
     * Returns the whole parsed LogData; the raw flag is passed unchanged to the factory.
     */
    public LogData getLogHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw)
            throws WebServiceException, TALVITROException, ParseException {
        LogQuery query = queryFactory.getLogHeader(uidWell, uidWellbore, uid, filters, raw);
        return query.parse(getFromStore(query));
    }

    /**
     * Same as the six-argument overload with raw set to false; the range limits which rows the
     * store returns.
     */
    public LogData getLogData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters,
            LogRange range) throws WebServiceException, TALVITROException, ParseException {
        return getLogData(uidWell, uidWellbore, uid, filters, range, false);
    }

    public LogData getLogData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters,
            LogRange range, boolean raw) throws WebServiceException, TALVITROException, ParseException {
        LogQuery query = queryFactory.getLogData(uidWell, uidWellbore, uid, filters, range, raw);
        return query.parse(getFromStore(query));
    }

    /**
     * Never throws the checked TALVITRO or parse errors. Failures come back inside the RawData. The
     * query is always built with raw set to true.
     */
    public RawData getLogDataOrRaw(String uidWell, String uidWellbore, String uid, TalvitroFilters filters,
            LogRange range) {
        LogQuery query = queryFactory.getLogData(uidWell, uidWellbore, uid, filters, range, true);
        return getFromStoreOrRaw(query);
    }

    /**
     * Same pattern as getLogHeader: raw set to false and only the header of the parsed MudLogData
     * is returned.
     */
    public MudLogHeader getMudLogHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters)
            throws WebServiceException, TALVITROException, ParseException {
        return getMudLogHeader(uidWell, uidWellbore, uid, filters, false).getHeader();
    }

    public MudLogData getMudLogHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters,
            boolean raw) throws WebServiceException, TALVITROException, ParseException {
        MudLogQuery query = queryFactory.getMudLogHeader(uidWell, uidWellbore, uid, filters, raw);
        return query.parse(getFromStore(query));
    }

    public MudLogData getMudLogData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters,
            LogIndex index) throws WebServiceException, TALVITROException, ParseException {
        return getMudLogData(uidWell, uidWellbore, uid, filters, index, false);
    }

    public MudLogData getMudLogData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters,
            LogIndex index, boolean raw) throws WebServiceException, TALVITROException, ParseException {
        MudLogQuery query = queryFactory.getMudLogData(uidWell, uidWellbore, uid, filters, index, raw);
        return query.parse(getFromStore(query));
    }

    /**
     * Works like getLogDataOrRaw for mud logs: the query is built with raw set to true and
     * TALVITRO or parse failures come back inside the RawData.
     */
    public RawData getMudLogDataOrRaw(String uidWell, String uidWellbore, String uid, TalvitroFilters filters,
            LogIndex index) {
        MudLogQuery query = queryFactory.getMudLogData(uidWell, uidWellbore, uid, filters, index, true);
        return getFromStoreOrRaw(query);
    }

    /**
     * Trajectories have no header-only shorthand; the caller always picks the raw flag.
     */
    public TrajectoryData getTrajectoryHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters,
            boolean raw) throws WebServiceException, TALVITROException, ParseException {
        TrajectoryQuery query = queryFactory.getTrajectoryHeader(uidWell, uidWellbore, uid, filters, raw);
        return query.parse(getFromStore(query));
    }

    public TrajectoryData getTrajectoryData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters,
            LogIndex index, boolean raw) throws WebServiceException, TALVITROException, ParseException {
        TrajectoryQuery query = queryFactory.getTrajectoryData(uidWell, uidWellbore, uid, filters, index, raw);
        return query.parse(getFromStore(query));
    }

    public RawData getTrajectoryDataOrRaw(String uidWell, String uidWellbore, String uid, TalvitroFilters filters,
            LogIndex index) {
        TrajectoryQuery query = queryFactory.getTrajectoryData(uidWell, uidWellbore, uid, filters, index, true);
        return getFromStoreOrRaw(query);
    }

    public WellboreGeometryData getWellboreGeometryHeader(String uidWell, String uidWellbore, String uid, boolean raw)
            throws WebServiceException, TALVITROException, ParseException {
        WellboreGeometryQuery query = queryFactory.getWellboreGeometryHeader(uidWell, uidWellbore, uid, raw);
        return query.parse(getFromStore(query));
    }

    public WellboreGeometryData getWellboreGeometryData(String uidWell, String uidWellbore, String uid, boolean raw)
            throws WebServiceException, TALVITROException, ParseException {
        WellboreGeometryQuery query = queryFactory.getWellboreGeometryData(uidWell, uidWellbore, uid, raw);
        return query.parse(getFromStore(query));
    }

    /**
     * Same as getWellboreGeometryData but with raw set to true, and failures come back inside the
     * RawData instead of being thrown.
     */
    public RawData getWellboreGeometryDataOrRaw(String uidWell, String uidWellbore, String uid) {
        WellboreGeometryQuery query = queryFactory.getWellboreGeometryData(uidWell, uidWellbore, uid, true);
        return getFromStoreOrRaw(query);
    }

    /**
     * Unlike the other ...OrRaw methods, the caller chooses the raw flag here instead of it being
     * fixed to true.
     */
    public RawData getTubularDataOrRaw(String uidWell, String uidWellbore, String uid, TalvitroFilters filters,
            boolean raw) {
        TubularQuery query = queryFactory.getTubularData(uidWell, uidWellbore, uid, filters, raw);
        return getFromStoreOrRaw(query);
    }

    /**
     * Raw is fixed to false, and only the header of the parsed TubularData is returned.
     */
    public TubularHeader getTubularHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters)
            throws WebServiceException, TALVITROException, ParseException {
        TubularQuery query = queryFactory.getTubularHeader(uidWell, uidWellbore, uid, filters, false);
        return query.parse(getFromStore(query)).getHeader();
    }

    public TubularData getTubularData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters,
            boolean raw) throws WebServiceException, TALVITROException, ParseException {
        TubularQuery query = queryFactory.getTubularData(uidWell, uidWellbore, uid, filters, raw);
        return query.parse(getFromStore(query));
    }

    public MessageData getMessage(String uidWell, String uidWellbore, String uid) throws WebServiceException,
            TALVITROException, ParseException {
        return getMessage(uidWell, uidWellbore, uid, false);
    }

    public MessageData getMessage(String uidWell, String uidWellbore, String uid, boolean raw)
            throws WebServiceException, TALVITROException, ParseException {
        MessageQuery query = queryFactory.getMessage(uidWell, uidWellbore, uid, raw);
        return query.parse(getFromStore(query));
    }

    /**
     * Builds the message query with raw set to true; store and parse failures come back inside the
     * RawData.
     */
    public RawData getMessageOrRaw(String uidWell, String uidWellbore, String uid) {
        MessageQuery query = queryFactory.getMessage(uidWell, uidWellbore, uid, true);
        return getFromStoreOrRaw(query);
    }

    /**
     * Turns every outcome into RawData. The order matters: TALVITRORawException must be caught
     * before its parent TALVITROException, or the server's raw payload and supplemental message
     * would be lost.
     */
    @VisibleForTesting
    public RawData getFromStoreOrRaw(RawDataQuery query) {
        // Only TALVITRO exceptions and parse failures are turned into RawData; a
        // WebServiceException, being unchecked, still propagates to the caller.
        TALVITROResult result;
        try {
            result = getFromStore(query);
        } catch (TALVITRORawException e) {
            // A raw exception made through the two-argument constructor has a null raw payload,
            // and that null is passed on into the RawData.
            return new RawData(e.getReturnValue(), e.getRaw(), e.getSuppMsg());
        } catch (TALVITROException e) {
            // A plain TALVITROException has no raw payload, so the XML is empty and the message is
            // used instead.
            return new RawData(e.getReturnValue(), "", e.getMessage());
        }

        // A null or empty body skips parsing entirely; for example a SUCCESS reply with an empty
        // body yields RawData with code 1 and empty XML.
        if (Strings.isNullOrEmpty(result.getXml()))
            return result.toRawData();

        // If parsing fails, the failure is logged at info level and the reply is returned
        // unparsed, so the caller still gets the result code and the XML.
        try {
            return query.parse(result);
        } catch (ParseException e) {
            LOGGER.info("Could not parse response", e);
            return result.toRawData();
        }
    }

    /**
     * The factory turns the header and the row maps into an Update, which is sent with the
     * update's own options; the options override is not used.
     */
    public void appendLogData(LogHeader header, List<Map<String, Object>> data) throws WebServiceException,
            TALVITROException {
        updateInStore(queryFactory.appendLogData(header, data));
    }

    /**
     * Any non-null override, even an empty string, replaces the query's options entirely; only
     * null falls back to query.options().
     */
    public TALVITROResult getFromStore(Query query) throws WebServiceException, TALVITROException {
        return getFromStore(query.type(), query.query(),
                overwriteQueryOptions == null ? query.options() : overwriteQueryOptions);
    }

    /**
     * Logs the request at debug level before the call and the result code and body after it; if
     * the client throws, the second log line is skipped.
     */
    @VisibleForTesting
    public TALVITROResult getFromStore(String type, String query, String options) throws WebServiceException,
            TALVITROException {
        LOGGER.debug("getFromStore {} {} {}", type, options, query);
        final TALVITROResult result = client.getFromStore(type, query, options);
        LOGGER.debug("getFromStore {} {}", result.getResult(), result.getXml());
        return result;
    }

    /**
     * Uses the query's own options, never the override.
     */
    private TALVITROResult getCapFromStore(Query query) throws WebServiceException, TALVITROException {
        return getCapFromStore(query.options());
    }

    /**
     * client.getCap returns only the XML body, so the result code is always SUCCESS; a failure has
     * to arrive as an exception.
     */
    private TALVITROResult getCapFromStore(String options) throws WebServiceException, TALVITROException {
        return new TALVITROResult(TALVITROResult.SUCCESS, client.getCap(options));
    }

    /**
     * Options come from the Update itself; the options override set on this facade is not applied
     * to updates.
     */
    public void updateInStore(Update update) throws WebServiceException, TALVITROException {
        updateInStore(update.type(), update.xml(), update.options());
    }

    /**
     * Returns nothing; the only sign of failure is an exception from the client.
     */
    private void updateInStore(String type, String xml, String options) throws WebServiceException, TALVITROException {
        LOGGER.debug("updateInStore {} {} {}", type, options, xml);
        client.updateInStore(type, xml, options);
    }

    /**
     * A new factory is created per call, and only two API versions are supported. The default
     * branch throws IllegalArgumentException without a message, and a null apiVers fails with
     * NullPointerException when the switch runs.
     */
    private static QueryFactory queryFactoryFor(ApiVers apiVers) {
        switch (apiVers) {
        case TALVITRO_131:
            return new QueryFactory131();
        case TALVITRO_141:
            return new QueryFactory141();
        default:
            throw new IllegalArgumentException();
        }
    }

}
