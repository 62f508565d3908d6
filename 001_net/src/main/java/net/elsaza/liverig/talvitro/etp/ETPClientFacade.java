/*
 * Gives callers an ETP store view that throws no checked ETP errors. Wells, wellbores and logs are
 * found through discovery queries on EML URIs, and log headers and data are fetched as store
 * objects. Those objects are parsed by queries from a QueryFactory fixed at construction. Store
 * reads go through getObject, which opens, requests and closes a session for each object.
 * getLogDataOrRaw alone keeps one session open across several calls: it discovers the log's
 * channel sets, describes them, then fetches a range or a short streaming burst, and mergeData
 * splices that channel data as XML into the raw log text before its closing tag.
 */
package net.elsaza.liverig.talvitro.etp;

import Energistics.Datatypes.ChannelData.ChannelMetadataRecord;
import Energistics.Datatypes.ChannelData.ChannelStreamingInfo;
import Energistics.Datatypes.ChannelData.StreamingStartIndex;
import Energistics.Protocol.ChannelStreaming.ChannelData;
import Energistics.Protocol.ChannelStreaming.ChannelMetadata;
import Energistics.Protocol.Discovery.GetResourcesResponse;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.websocket.Session;
import javax.xml.ws.WebServiceException;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.AbstractLogHeader;
import net.elsaza.liverig.talvitro.objects.ApiVers;
import net.elsaza.liverig.talvitro.objects.LogData;
import net.elsaza.liverig.talvitro.objects.LogHeader;
import net.elsaza.liverig.talvitro.objects.LogIndex;
import net.elsaza.liverig.talvitro.objects.LogRange;
import net.elsaza.liverig.talvitro.objects.RawData;
import net.elsaza.liverig.talvitro.objects.WellUidName;
import net.elsaza.liverig.talvitro.objects.WellboreUidName;
import net.elsaza.liverig.talvitro.query.LogQuery;
import net.elsaza.liverig.talvitro.query.Query;
import net.elsaza.liverig.talvitro.query.QueryFactory;
import net.elsaza.liverig.talvitro.query.QueryFactory131;
import net.elsaza.liverig.talvitro.query.QueryFactory141;
import net.elsaza.liverig.talvitro.query.QueryFactory20;
import net.elsaza.liverig.talvitro.query.RawDataQuery;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps an ETPClient and turns discovery and store replies into TALVITRO objects. Public methods log
 * any failure and rethrow it as a RuntimeException, so callers see no checked ETP errors.
 */
public class ETPClientFacade {
    private static final Logger LOGGER = LoggerFactory.getLogger(ETPClientFacade.class);
    private final ETPClient etpClient;
    private final QueryFactory queryFactory;
    /**
     * Matches a closing Log tag followed only by trailing whitespace at the very end of the text;
     * mergeData replaces that match, so a raw log without it gets no channel data appended.
     */
    private static final Pattern END_LOG_TEMPLATE = Pattern.compile("</Log>\\s*$");

    /**
     * The query factory is fixed to TALVITRO 2.0 rather than negotiated with the server.
     */
    @VisibleForTesting
    public ETPClientFacade(ETPClient etpClient) {
        this.etpClient = etpClient;
        // TODO: do negotiation
        this.queryFactory = queryFactoryFor(ApiVers.TALVITRO_20);
    }

    /**
     * Creates its own ETPClient; ETPClient takes the password before the encoding flag, so its
     * argument order differs from this constructor's.
     */
    public ETPClientFacade(URI uri, String application, String version, boolean jsonEnconding, String username, String password) {
        this.etpClient = new ETPClient(uri, application, version, username, password, jsonEnconding);
        // TODO: do negotiation
        this.queryFactory = queryFactoryFor(ApiVers.TALVITRO_20);
    }

    /**
     * Returns the client's session as is, with no session request; nothing in this class closes
     * the session returned here.
     */
    public Session testConnection() {
        return this.etpClient.getSession();
    }

    public List<WellUidName> listWells() {
        // Find all wells
        try {
            List<GetResourcesResponse> responses = this.etpClient.discoveryQuery(
                    new EML.Builder()
                            .addPath("Well")
                            .build().getURI()
            );

            List<WellUidName> wells = new ArrayList<>();
            // distinct() drops responses that are equal under GetResourcesResponse.equals, so a
            // repeated discovery reply yields one well; responses with no resource are skipped.
            for(GetResourcesResponse response : responses.stream().distinct().collect(Collectors.toList())) {
                if (response.getResource() != null) {
                    WellUidName wellUidName = new WellUidName();
                    wellUidName.setUid(response.getResource().getUuid().toString());
                    wellUidName.setName(response.getResource().getName().toString());
                    LOGGER.info("well {} {} found", wellUidName.getUid(), wellUidName.getName());
                    wells.add(wellUidName);
                }
            }

            return wells;
        } catch(Exception e) {
            LOGGER.error("FAIL", e);
            throw new RuntimeException(e);
        }
    }

    public List<WellboreUidName> listWellbores(String uidWell) {
        // Find all wellbores for a given well
        List<GetResourcesResponse> responses;
        try {
            responses = this.etpClient.discoveryQuery(
                    new EML.Builder()
                            .addPath("Well", uidWell)
                            .addPath("Wellbore")
                            .build().getURI()
            );

            List<WellboreUidName> wellbores = new ArrayList<>();
            // A response with no resource makes getResource().getUuid() throw, and the catch turns
            // that into a RuntimeException for the whole list.
            for(GetResourcesResponse response : responses.stream().distinct().collect(Collectors.toList())) {
                WellboreUidName wellboreUidName = new WellboreUidName();
                wellboreUidName.setUid(response.getResource().getUuid().toString());
                wellboreUidName.setName(response.getResource().getName().toString());
                LOGGER.info("wellbore {} {} found", wellboreUidName.getUid(), wellboreUidName.getName());
                wellbores.add(wellboreUidName);
            }
            return wellbores;
        } catch(Exception e) {
            LOGGER.error("FAIL", e);
            throw new RuntimeException(e);
        }
    }

    public List<AbstractLogHeader> listLogs(String uidWell, String uidWellbore, TalvitroFilters filters) {
        // Find all logs and its headers, returns Abstract to support different schema versions
        // TODO: refactor to remove the use of queryfactory here
        List<GetResourcesResponse> responses;
        try {
            responses = this.etpClient.discoveryQuery(
                    new EML.Builder()
                            .addPath("Well", uidWell)
                            .addPath("Wellbore", uidWellbore)
                            .addPath("Log")
                            .build().getURI()
            );

            List<AbstractLogHeader> logs = new ArrayList<>();
            for(GetResourcesResponse response : responses.stream().distinct().collect(Collectors.toList())) {
                // Each discovered log costs one more store round trip, each with its own session
                // through getObject; raw=false asks for a parsed header, and one failing log
                // aborts the whole list.
                LogData logData = getLogHeader(uidWell, uidWellbore, response.getResource().getUuid().toString(), filters, false);
                logs.add(logData.getHeader());
            }
            return logs;
        } catch(Exception e) {
            LOGGER.error("FAIL", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The URI has only the Log path, with no well or wellbore, and only uid and name are filled;
     * no header is read from the store.
     */
    public List<LogHeader> listLogs() {
        try {
            List<GetResourcesResponse> responses = this.etpClient.discoveryQuery(
                    new EML.Builder()
                            .addPath("Log")
                            .build().getURI()
            );
            List<LogHeader> logs = new ArrayList<>();
            for(GetResourcesResponse response : responses.stream().distinct().collect(Collectors.toList())) {
                LogHeader logHeader = new LogHeader();
                logHeader.setUid(response.getResource().getUuid().toString());
                logHeader.setName(response == null ? logHeader.getUid() : response.getResource().getName().toString());
                logs.add(logHeader);
            }

            return logs;
        } catch(Exception e) {
            LOGGER.error("FAIL", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The session is requested before the object is fetched; the finally block closes it only if
     * it was obtained and is still open, so a failure in getSession leaves nothing to close.
     */
    public Energistics.Protocol.Store.Object getObject(String uri) {
        Session session = null;
        try {
             session = etpClient.getSession();
             etpClient.requestSession(session);
             return this.etpClient.getObject(session, uri);
        } catch(Exception e) {
            LOGGER.error("FAIL", e);
            throw new RuntimeException(e);
        } finally {
            if(session != null && session.isOpen()) {
                etpClient.closeSession(session);
            }
        }
    }

    /**
     * Unlike the list methods this catches nothing, so client exceptions reach the caller
     * unwrapped; duplicate responses are removed with distinct().
     */
    public List<GetResourcesResponse> discoveryQuery(String uri) {
        return etpClient.discoveryQuery(uri).stream().distinct().collect(Collectors.toList());
    }

    /**
     * The factory builds a query whose query() text is the store URI; getFromStore fetches that
     * object and the same query parses it into LogData.
     */
    public LogData getLogHeader(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean raw) throws WebServiceException, TALVITROException, ParseException {
        LogQuery query = queryFactory.getLogHeader(uidWell, uidWellbore, uid, filters, raw);
        return query.parse(getFromStore(query));
    }

    public LogData getLogData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogRange range) throws WebServiceException, TALVITROException, ParseException {
        return getLogData(uidWell, uidWellbore, uid, filters, range, false);
    }

    public LogData getLogData(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogRange range, boolean raw) throws WebServiceException, TALVITROException, ParseException {
        LogQuery query = queryFactory.getLogData(uidWell, uidWellbore, uid, filters, range, raw);
        return query.parse(getFromStore(query));
    }

    public RawData getLogDataOrRaw(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, @NotNull LogRange range) {
        Session session = null;
        ChannelData channelData = null;
        try {
            // raw=true is passed to the factory here; the query is built first but is only sent to
            // the store later, inside mergeData.
            LogQuery query = queryFactory.getLogData(uidWell, uidWellbore, uid, filters, range, true);

            session = this.etpClient.getSession();
            // The session has to be requested and channel streaming started before discovery and
            // describe use it.
            etpClient.requestSession(session);
            etpClient.start(session);

            List<GetResourcesResponse> responses = etpClient.discovery(session,
                    new EML.Builder()
                            .addWell(uidWell)
                            .addWellbore(uidWellbore)
                            .addLog(uid)
                            .addPath("ChannelSet")
                            .build().getURI()
            );

            // Describes every discovered channel set in one call, building one ChannelSet URI from
            // each discovered uuid.
            ChannelMetadata channelMetadata = etpClient.describe(session, responses.stream().map(uri ->
                    new EML.Builder()
                            .addPath("ChannelSet", uri.getResource().getUuid().toString())
                            .build().getURI()
            ).collect(Collectors.toList()));

            // Channel data is fetched only when the description has channels and the range is a
            // LogIndex; for any other LogRange channelData stays null, and mergeData writes an
            // empty JSON object in its place.
            if(channelMetadata != null && !channelMetadata.getChannels().isEmpty() && range instanceof LogIndex) {
                LogIndex logIndex = (LogIndex)range;
                // With both ends set the range is requested directly; otherwise each channel is
                // streamed from the start index, or from a null start item when none is set, with
                // change notifications on.
                if (logIndex.getStartIndex() != null && logIndex.getEndIndex() != null) {
                    channelData = etpClient.requestRange(session, range, channelMetadata);
                } else {
                    List<ChannelStreamingInfo> channels = channelMetadata.getChannels().stream().map(ChannelMetadataRecord::getChannelId).map(channelId -> ChannelStreamingInfo.newBuilder()
                            .setStartIndex(StreamingStartIndex.newBuilder()
                                    .setItem(logIndex.getStartIndex() == null ? null : logIndex.getStartIndex().longValue())
                                    .build())
                            .setChannelId(channelId)
                            .setReceiveChangeNotification(true)
                            .build()).collect(Collectors.toList());

                    channelData = etpClient.startStreaming(session, channels);

                    // Streaming is stopped for the same channel ids right after startStreaming
                    // returns, so only the data returned by that call is used.
                    etpClient.stop(session, channelMetadata.getChannels().stream().map(ChannelMetadataRecord::getChannelId).collect(Collectors.toList()));
                }
            }

            // mergeData runs inside the try, before the finally block, so its store fetch goes
            // through a second session from getObject while this one is still open.
            return mergeData(query, channelMetadata, channelData);
        } catch(Exception e) {
            LOGGER.error("FAIL", e);
            throw new RuntimeException(e);
        } finally {
            if(session != null && session.isOpen()) {
               etpClient.closeSession(session);
            }
        }
    }

    /**
     * Builds the final text: the store's raw log, then a commented block with channel metadata and
     * channel data converted from JSON to XML under the tags channelMetadata and channelData, then
     * a closing Log tag.
     */
    private RawData mergeData(RawDataQuery query, @NotNull ChannelMetadata channelMetadata, @Nullable ChannelData channelData) {
        RawData rawData = getFromStoreOrRaw(query);

        // Each toString text must be a JSON object or JSONObject throws, and the caller wraps that
        // in a RuntimeException; a null value becomes an empty object.
        String channelMetaDataXml = org.json.XML.toString(new JSONObject(channelMetadata == null ? "{}" : channelMetadata.toString()), "channelMetadata");
        String channelDataXml = org.json.XML.toString(new JSONObject(channelData == null ? "{}" : channelData.toString()), "channelData");
        StringBuilder xml = new StringBuilder();
        xml.append("<!-- channelData start -->");
        if(!Strings.isNullOrEmpty(channelMetaDataXml)) {
            // The lazy look-around pattern empties each bytes element on its own, so
            // <bytes>abc</bytes><bytes>de</bytes> becomes two empty bytes elements and the tags
            // stay.
            channelMetaDataXml = channelMetaDataXml.replaceAll("(?<=<bytes>)(.*?)(?=</bytes>)", "");
            xml.append(channelMetaDataXml);
        }
        if(!Strings.isNullOrEmpty(channelDataXml)) {
            xml.append(channelDataXml);
        }
        xml.append("<!-- channelData end -->");

        // We need to close the log
        xml.append("</Log>");

        // Replaces the trailing closing Log tag with the block, which ends with its own, so the
        // log stays closed once; quoteReplacement keeps any dollar sign or backslash in the data
        // literal. Example: "<x/></Log>\n" becomes "<x/><!-- channelData start -->...<!--
        // channelData end --></Log>".
        String log = END_LOG_TEMPLATE.matcher(rawData.getRaw()).replaceFirst(Matcher.quoteReplacement(xml.toString()));

        rawData.setRaw(log);
        return rawData;
    }

    /**
     * Store failures do not throw here: any exception gives RawData with empty text, an empty XML
     * result is returned unparsed, and a ParseException is logged and falls back to the unparsed
     * result.
     */
    private RawData getFromStoreOrRaw(RawDataQuery query) {
        TALVITROResult result;
        try {
            result = getFromStore(query);
        } catch(Exception e) {
           return new RawData("");
        }

        if(Strings.isNullOrEmpty(result.getXml())) {
            return result.toRawData();
        } else {
            try {
                return query.parse(result);
            } catch(ParseException e) {
                LOGGER.info("Could not parse response", e);
            }
        }
        // Parsing failed, so we return raw data
        return result.toRawData();
    }

    /**
     * A null object gives status -1 and empty text, a found one status 1; the data buffer is
     * decoded as UTF-8 from its position to its limit, and any failure is rethrown as a
     * RuntimeException.
     */
    private TALVITROResult getFromStore(String uri) {
        try {
            LOGGER.debug("getFromStore {}", uri);
            Energistics.Protocol.Store.Object object = getObject(uri);
            if(object == null) {
                return new TALVITROResult((short)-1, "");
            }
            return new TALVITROResult((short)1, StandardCharsets.UTF_8.decode(object.getDataObject().getData()).toString());
        } catch(Exception e) {
            throw new RuntimeException("FAIL:", e);
        }
    }

    public TALVITROResult getFromStore(Query query) {
        return this.getFromStore(query.query());
    }

    /**
     * Maps each listed API version to its factory; a constant not listed throws
     * IllegalArgumentException, and a null argument throws NullPointerException from the switch.
     */
    private static QueryFactory queryFactoryFor(ApiVers apiVers) {
        switch (apiVers) {
            case TALVITRO_131: return new QueryFactory131();
            case TALVITRO_141: return new QueryFactory141();
            case TALVITRO_20: return new QueryFactory20();
        }

        throw new IllegalArgumentException();
    }
}
