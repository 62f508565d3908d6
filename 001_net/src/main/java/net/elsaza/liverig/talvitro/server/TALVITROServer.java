/*
 * Serves a SOAP store interface over an injected Config, which supplies every well, wellbore, log,
 * capability document and log row. Reads go through getFromStore: it parses the query XML, checks
 * that the root collection matches the requested type, and resolves the schema version. It then
 * streams one XML document with one element per matching well, wellbore or log. Writes go only
 * through updateInStore, which takes a single log query, maps each comma-separated data row onto
 * mnemonics by column position, and hands the rows to Config.appendLogData one at a time. Options
 * arrive as a semicolon-separated list of keyword=value pairs, read by option.
 */
package net.elsaza.liverig.talvitro.server;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.util.XMLOutputFactoryFactory;
import net.elsaza.liverig.util.XMLStreamWriterAutoCloseable;
import net.elsaza.liverig.talvitro.StoreSoapPortInterface;
import net.elsaza.liverig.talvitro.TALVITROBaseMsg;
import net.elsaza.liverig.talvitro.TALVITROException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.ApiVers;
import net.elsaza.liverig.talvitro.objects.LogDateTimeIndex;
import net.elsaza.liverig.talvitro.objects.LogIndex;

import org.jetbrains.annotations.Nullable;

public class TALVITROServer implements StoreSoapPortInterface {
    /**
     * Drops the empty pieces left by stray or trailing semicolons, so "a=1; ;b=2;" yields only
     * "a=1" and "b=2".
     */
    private static final Splitter OPTIONS_SPLITTER = Splitter.on(';').omitEmptyStrings().trimResults();
    /**
     * Empty pieces are kept so that column positions stay aligned: "1.0,,3" yields three values,
     * the middle one empty.
     */
    private static final Splitter SPLITTER = Splitter.on(',').trimResults();
    private static final Joiner JOINER = Joiner.on(',');

    /**
     * The only state this class holds; every lookup and the appending of data go through it.
     */
    private final Config config;

    public TALVITROServer(Config config) {
        this.config = config;
    }

    @Override
    public String addToStore(String type, String xml, String options, String capabilitiesIn) throws TALVITROException {
        // Adding objects is not supported, so every call fails with the same code regardless of
        // its arguments.
        throw new TALVITROException((short) -414);
    }

    @Override
    public void deleteFromStore(String type, String query, String options, String capabilitiesIn) throws TALVITROException {
        // Deleting objects is likewise never supported.
        throw new TALVITROException((short) -414);
    }

    @Override
    public String getBaseMsg(short result) {
        return TALVITROBaseMsg.getBaseMsg(result);
    }

    @Override
    public String getCap(String options) throws TALVITROException {
        String dataVersion = option(options, "dataVersion");
        ApiVers apiVers = apiVers(Strings.isNullOrEmpty(dataVersion) ? "1.3.1.1" : dataVersion);
        if (apiVers == null) {
            throw new TALVITROException((short) -423);
        }
        return config.getCap(apiVers).toString();
    }

    @Override
    public TALVITROResult getFromStore(String type, String query, String options, String capabilitiesIn) throws TALVITROException {
        // The checks run in a fixed order, so an empty type is reported before an empty query.
        if (Strings.isNullOrEmpty(type)) {
            throw new TALVITROException((short) -407);
        }
        if (Strings.isNullOrEmpty(query)) {
            throw new TALVITROException((short) -408);
        }
        QueryParser parser = new QueryParser();
        parser.parse(query);
        // The root element must be the type plus 's': type "log" needs a root named "logs", and
        // type "well" needs a root named "wells".
        if (!(type + 's').equals(parser.collection())) {
            throw new TALVITROException((short) -409);
        }
        ApiVers apiVers = apiVers(parser.version());
        if (apiVers == null) {
            throw new TALVITROException((short) -409);
        }
        String returnElements = option(options, "returnElements");
        StringWriter sw = new StringWriter();
        // Try-with-resources closes the stream writer even when a query entry throws; any
        // XMLStreamException is wrapped into a generic store error.
        try (XMLStreamWriterAutoCloseable ac = XMLOutputFactoryFactory.createXMLStreamWriter(sw)) {
            XMLStreamWriter writer = ac.get();
            // Binding the default namespace before the first start element makes every child
            // written with this namespace come out unprefixed; writeDefaultNamespace then emits
            // the xmlns declaration on the root itself.
            writer.setDefaultNamespace(apiVers.getSchemaNamespace());
            writer.writeStartElement(apiVers.getSchemaNamespace(), parser.collection());
            writer.writeDefaultNamespace(apiVers.getSchemaNamespace());
            writer.writeAttribute("version", apiVers.getSchemaVersion());
            // Each query entry appends its matches under the same root, so a request naming
            // several objects gets one combined document.
            for (QueryParser.Query entry : parser.queries()) {
                getFromStore(writer, apiVers, entry, returnElements);
            }
            // Closes the root and any element that is still open.
            writer.writeEndDocument();
        } catch (XMLStreamException e) {
            throw new TALVITROException((short) -999, e);
        }
        return new TALVITROResult(sw.toString());
    }

    private void getFromStore(XMLStreamWriter writer, ApiVers apiVers, QueryParser.Query query, @Nullable String returnElements) throws TALVITROException, XMLStreamException {
        boolean id_only = apiVers == ApiVers.TALVITRO_141 && "id-only".equals(returnElements);
        boolean header_only = apiVers == ApiVers.TALVITRO_141 && "header-only".equals(returnElements);
        boolean data_only = apiVers == ApiVers.TALVITRO_141 && "data-only".equals(returnElements);
        boolean all = "all".equals(returnElements);
        boolean requested = !id_only && !header_only && !data_only && !all;
        boolean header = !id_only && !data_only;
        boolean data = data_only || all || (requested && query.getRequested().contains("logData"));
        if ("well".equals(query.getObject())) {
            for (Well well : getWells(query.getUid())) {
                writer.writeStartElement(apiVers.getSchemaNamespace(), "well");
                // nullToEmpty keeps the uid attribute present even when a well has no uid.
                writer.writeAttribute("uid", Strings.nullToEmpty(well.getUid()));
                writeSimpleElement(writer, apiVers.getSchemaNamespace(), "name", Strings.nullToEmpty(well.getName()));
                writer.writeEndElement();
            }
        } else if ("wellbore".equals(query.getObject())) {
            for (Wellbore wellbore : getWellbores(query.getUidWell(), query.getUid())) {
                Well well = wellbore.getWell();
                writer.writeStartElement(apiVers.getSchemaNamespace(), "wellbore");
                writer.writeAttribute("uidWell", Strings.nullToEmpty(well.getUid()));
                writer.writeAttribute("uid", Strings.nullToEmpty(wellbore.getUid()));
                writeSimpleElement(writer, apiVers.getSchemaNamespace(), "nameWell", Strings.nullToEmpty(well.getName()));
                writeSimpleElement(writer, apiVers.getSchemaNamespace(), "name", Strings.nullToEmpty(wellbore.getName()));
                writer.writeEndElement();
            }
        } else if ("log".equals(query.getObject())) {
            for (Log log : getLogs(query.getUidWell(), query.getUidWellbore(), query.getUid())) {
                Wellbore wellbore = log.getWellbore();
                Well well = wellbore.getWell();
                writer.writeStartElement(apiVers.getSchemaNamespace(), "log");
                writer.writeAttribute("uidWell", Strings.nullToEmpty(well.getUid()));
                writer.writeAttribute("uidWellbore", Strings.nullToEmpty(wellbore.getUid()));
                writer.writeAttribute("uid", Strings.nullToEmpty(log.getUid()));

                writeSimpleElement(writer, apiVers.getSchemaNamespace(), "nameWell", Strings.nullToEmpty(well.getName()));
                writeSimpleElement(writer, apiVers.getSchemaNamespace(), "nameWellbore", Strings.nullToEmpty(wellbore.getName()));
                writeSimpleElement(writer, apiVers.getSchemaNamespace(), "name", Strings.nullToEmpty(log.getName()));
                // The key order of the curve map fixes the column order used by logCurveInfo,
                // columnIndex, mnemonicList, unitList and every data row.
                List<String> mnemonics = new ArrayList<>(log.getCurves().keySet());
                List<String> units = null;
                if (apiVers == ApiVers.TALVITRO_141) {
                    units = new ArrayList<>(mnemonics.size());
                    Map<String, Curve> curves = log.getCurves();
                    for (String mnemonic : mnemonics) {
                        units.add(curves.get(mnemonic).getUnit());
                    }
                }
                List<Map<String, String>> logData = null;
                // Rows are fetched before the header is written, so the start and end date-time
                // elements can be taken from the first and last rows.
                if (data) {
                    logData = config.getLogData(log, getLogIndex(query), getLogDateTimeIndex(query));
                }
                if (header) {
                    if (!requested || query.getRequested().contains("indexType")) {
                        writeSimpleElement(writer, apiVers.getSchemaNamespace(), "indexType",
                                Strings.nullToEmpty(log.getIndexType()));
                    }
                    if (!requested || query.getRequested().contains("startDateTimeIndex")) {
                        String startDateTimeIndex = null;
                        // A date-time bound is filled only for "date time" logs whose data was
                        // loaded and is non-empty; otherwise an empty element is written. The data
                        // flag also guarantees that logData is not null here.
                        if ("date time".equals(log.getIndexType()) && (data && !logData.isEmpty())) {
                            startDateTimeIndex = logData.get(0).get(log.getIndexCurve());
                        }
                        writeSimpleElement(writer, apiVers.getSchemaNamespace(), "startDateTimeIndex",
                                Strings.nullToEmpty(startDateTimeIndex));
                    }
                    if (!requested || query.getRequested().contains("endDateTimeIndex")) {
                        String endDateTimeIndex = null;
                        if ("date time".equals(log.getIndexType()) && (data && !logData.isEmpty())) {
                            endDateTimeIndex = logData.get(logData.size() - 1).get(log.getIndexCurve());
                        }
                        writeSimpleElement(writer, apiVers.getSchemaNamespace(), "endDateTimeIndex",
                                Strings.nullToEmpty(endDateTimeIndex));
                    }
                    if (!requested || query.getRequested().contains("indexCurve")) {
                        int index = mnemonics.indexOf(log.getIndexCurve());
                        if (index >= 0 || apiVers != ApiVers.TALVITRO_131) {
                            writer.writeStartElement(apiVers.getSchemaNamespace(), "indexCurve");
                            if (apiVers == ApiVers.TALVITRO_131) {
                                writer.writeAttribute("columnIndex", String.valueOf(index + 1));
                            }
                            writer.writeCharacters(Strings.nullToEmpty(log.getIndexCurve()));
                            writer.writeEndElement();
                        }
                    }
                    if (!requested || query.getRequested().contains("logCurveInfo")) {
                        int index = 0;
                        for (String mnemonic : mnemonics) {
                            Curve curve = log.getCurves().get(mnemonic);
                            writer.writeStartElement(apiVers.getSchemaNamespace(), "logCurveInfo");
                            writer.writeAttribute("uid", Strings.nullToEmpty(curve.getUid()));
                            writeSimpleElement(writer, apiVers.getSchemaNamespace(), "mnemonic", mnemonic);
                            // writeSimpleElement omits the unit element when the curve has no
                            // unit.
                            writeSimpleElement(writer, apiVers.getSchemaNamespace(), "unit", curve.getUnit());
                            if (apiVers == ApiVers.TALVITRO_131) {
                                // Pre-increment gives 1-based positions that match the indexCurve
                                // attribute: the first curve gets 1.
                                writeSimpleElement(writer, apiVers.getSchemaNamespace(), "columnIndex", String.valueOf(++index));
                            }
                            writeSimpleElement(writer, apiVers.getSchemaNamespace(), "typeLogData", curve.getTypeLogData());
                            writer.writeEndElement();
                        }
                    }
                }
                if (data) {
                    writer.writeStartElement(apiVers.getSchemaNamespace(), "logData");
                    if (apiVers == ApiVers.TALVITRO_141) {
                        writeSimpleElement(writer, apiVers.getSchemaNamespace(), "mnemonicList", JOINER.join(mnemonics));
                        writeSimpleElement(writer, apiVers.getSchemaNamespace(), "unitList", JOINER.join(units));
                    }
                    // Each row is keyed by mnemonic, and a missing value becomes an empty field so
                    // every line has the same number of columns. For mnemonics [DEPTH, ROP] and
                    // row {DEPTH=10}, the line is "10,".
                    for (Map<String, String> row : logData) {
                        writer.writeStartElement(apiVers.getSchemaNamespace(), "data");
                        for (int i = 0; i < mnemonics.size(); ++i) {
                            if (i > 0) {
                                writer.writeCharacters(",");
                            }
                            Object value = row.get(mnemonics.get(i));
                            writer.writeCharacters(value != null ? value.toString() : "");
                        }
                        writer.writeEndElement();
                    }
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }
        } else {
            // Any object other than well, wellbore or log rejects the whole request, even if
            // earlier entries were already written.
            throw new TALVITROException((short) -470);
        }
    }

    private Iterable<Well> getWells(String uid) {
        // An empty uid selects all wells; otherwise the result is a singleton, or empty when the
        // uid is unknown.
        if (Strings.isNullOrEmpty(uid)) {
            return config.getWells();
        }
        return Optional.ofNullable(config.getWell(uid)).map(Collections::singleton).orElse(Collections.<Well>emptySet());
    }

    private Iterable<Wellbore> getWellbores(String uidWell, String uid) {
        // Without a well uid, the wellbore uid is ignored, and the wellbores of every well are
        // gathered in the order of getWells.
        if (Strings.isNullOrEmpty(uidWell)) {
            List<Wellbore> wellbores = new ArrayList<>();
            for (Well well : getWells(uidWell)) {
                Iterables.addAll(wellbores, config.getWellbores(well.getUid()));
            }
            return wellbores;
        }
        if (Strings.isNullOrEmpty(uid)) {
            return config.getWellbores(uidWell);
        }
        return Optional.ofNullable(config.getWellbore(uidWell, uid)).map(Collections::singleton).orElse(Collections.<Wellbore>emptySet());
    }

    private Iterable<Log> getLogs(String uidWell, String uidWellbore, String uid) {
        // If either parent uid is missing, the log uid is ignored. For example, a given uidWell
        // with an empty uidWellbore returns every log of every wellbore of that well.
        if (Strings.isNullOrEmpty(uidWell) || Strings.isNullOrEmpty(uidWellbore)) {
            List<Log> logs = new ArrayList<>();
            for (Wellbore wellbore : getWellbores(uidWell, uidWellbore)) {
                Iterables.addAll(logs, config.getLogs(wellbore.getWell().getUid(), wellbore.getUid()));
            }
            return logs;
        }
        if (Strings.isNullOrEmpty(uid)) {
            return config.getLogs(uidWell, uidWellbore);
        }
        return Optional.ofNullable(config.getLog(uidWell, uidWellbore, uid)).map(Collections::singleton).orElse(Collections.<Log>emptySet());
    }

    private static LogIndex getLogIndex(QueryParser.Query query) {
        // Both bounds absent means no depth range. If only one is given, Double.valueOf(null)
        // throws and the range is dropped, as it also is when a bound is not numeric, so a range
        // applies only when both bounds parse.
        if (Strings.isNullOrEmpty(query.getStartIndex()) && Strings.isNullOrEmpty(query.getEndIndex())) {
            return null;
        }
        try {
            LogIndex index = new LogIndex();
            index.setStartIndex(Double.valueOf(query.getStartIndex()));
            index.setStartIndexUom(query.getStartIndexUom());
            index.setEndIndex(Double.valueOf(query.getEndIndex()));
            index.setEndIndexUom(query.getEndIndexUom());
            return index;
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    private static LogDateTimeIndex getLogDateTimeIndex(QueryParser.Query query) {
        // Date-time bounds are passed through as strings, and one of them may be null when only
        // the other was given.
        if (Strings.isNullOrEmpty(query.getStartDateTimeIndex()) && Strings.isNullOrEmpty(query.getEndDateTimeIndex())) {
            return null;
        }
        LogDateTimeIndex index = new LogDateTimeIndex();
        index.setStartDateTimeIndex(query.getStartDateTimeIndex());
        index.setEndDateTimeIndex(query.getEndDateTimeIndex());
        return index;
    }

    @Override
    public String getVersion() {
        // Lists the same two version strings that apiVers accepts.
        return "1.3.1.1,1.4.1.1";
    }

    @Override
    public void updateInStore(String type, String xml, String options, String capabilitiesIn) throws TALVITROException {
        if (Strings.isNullOrEmpty(type)) {
            throw new TALVITROException((short) -407);
        }
        if (Strings.isNullOrEmpty(xml)) {
            throw new TALVITROException((short) -408);
        }
        QueryParser parser = new QueryParser();
        parser.parse(xml);
        if (!(type + 's').equals(parser.collection())) {
            throw new TALVITROException((short) -409);
        }
        ApiVers apiVers = apiVers(parser.version());
        if (apiVers == null) {
            throw new TALVITROException((short) -409);
        }
        // An update must name exactly one object.
        if (parser.queries().size() != 1) {
            throw new TALVITROException((short) -444);
        }
        QueryParser.Query query = parser.queries().get(0);
        // Only logs can be updated; the other object types fail with the same code as addToStore.
        if (!"log".equals(query.getObject())) {
            throw new TALVITROException((short) -414);
        }
        // All three uids are required because the log is looked up directly, not searched for.
        if (Strings.isNullOrEmpty(query.getUidWell()) || Strings.isNullOrEmpty(query.getUidWellbore()) || Strings.isNullOrEmpty(query.getUid())) {
            throw new TALVITROException((short) -415);
        }
        Log log = config.getLog(query.getUidWell(), query.getUidWellbore(), query.getUid());
        if (log == null) {
            throw new TALVITROException((short) -433);
        }
        // 1-based column position -> mnemonic
        Map<Integer, String> columns;
        Map<String, String> units;
        switch (apiVers) {
            case TALVITRO_131:
                if (query.getColumns() == null) {
                    throw new TALVITROException((short) -409);
                }
                columns = new HashMap<>(query.getColumns().size());
                for (Map.Entry<String, String> entry : query.getColumns().entrySet()) {
                    try {
                        columns.put(Integer.valueOf(entry.getValue()), entry.getKey());
                    } catch (NumberFormatException e) {
                        throw new TALVITROException((short) -409, e);
                    }
                }
                // The parser leaves units null when no logCurveInfo has a unit.
                units = query.getUnits() != null ? query.getUnits() : new HashMap<>();
                break;
            case TALVITRO_141:
                if (query.getMnemonicList() == null) {
                    throw new TALVITROException((short) -434);
                }
                columns = new HashMap<>();
                int i = 1;
                for (String mnemonic : SPLITTER.split(query.getMnemonicList())) {
                    columns.put(i++, mnemonic);
                }
                units = new LinkedHashMap<>(columns.size());
                i = 1;
                // The unit list may be left out; the configured curve units then apply.
                for (String unit : query.getUnitList() != null ? SPLITTER.split(query.getUnitList()) : Collections.<String>emptyList()) {
                    // Each unit is keyed by the mnemonic at the same position. If there are more
                    // units than mnemonics, the extras are keyed by null.
                    units.put(columns.get(i++), unit);
                }
                break;
            default:
                // apiVers only ever yields the two values handled above, so this branch guards
                // against any other enum value.
                throw new TALVITROException((short) -999);
        }
        // Values are matched to mnemonics by position, and a value beyond the known columns is
        // keyed by null. Each row is appended in its own call, in document order.
        for (String row : query.getData()) {
            Map<String, String> data = new LinkedHashMap<>(columns.size());
            int i = 1;
            for (String col : SPLITTER.split(row)) {
                data.put(columns.get(i++), col);
            }
            config.appendLogData(log, units, data);
        }
    }

    @Nullable
    private static String option(String options, String keyword) {
        // The first matching option wins. Requiring the '=' in the prefix stops "dataVersionX=1"
        // from matching "dataVersion". A null options string yields null.
        for (String option : OPTIONS_SPLITTER.split(Strings.nullToEmpty(options))) {
            if (option.startsWith(keyword + '=')) {
                // The value is everything after the first '=', so "returnElements=all" gives "all"
                // and "a=b=c" gives "b=c".
                return option.substring(option.indexOf('=') + 1);
            }
        }
        return null;
    }

    @Nullable
    private static ApiVers apiVers(String version) {
        // Only exact version strings match; "1.4.1" or one with surrounding spaces gives null.
        if ("1.3.1.1".equals(version)) {
            return ApiVers.TALVITRO_131;
        } else if ("1.4.1.1".equals(version)) {
            return ApiVers.TALVITRO_141;
        } else {
            return null;
        }
    }

    private static void writeSimpleElement(XMLStreamWriter writer, String namespace, String name, String value) throws XMLStreamException {
        // A null value omits the element entirely, while an empty string still writes an empty
        // element.
        if (value != null) {
            writer.writeStartElement(namespace, name);
            writer.writeCharacters(value);
            writer.writeEndElement();
        }
    }
}
