/*
 * Answers object queries for wells, wellbores, logs, messages and trajectories by writing one XML
 * document with a collection root element and one section per query. Each query is dispatched by
 * its object name to a handler that looks up matching configurations and runs live queries against
 * the engine. Listeners collect the resulting events until a latch is released. The handler then
 * turns the events into log rows, messages or trajectory stations and hands them to the matching
 * writer. Sorted event sets depend on Event ordering by timestamp and then by a global creation
 * counter, so events with equal timestamps are all kept.
 */
package net.elsaza.liverig.plugin.talvitro;

import com.google.common.base.Strings;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.live.ControlEvent;
import net.elsaza.live.DestroyInfo;
import net.elsaza.live.Live;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.liverig.plugin.rigs.RigRegistry;
import net.elsaza.liverig.plugin.util.DateTimeKt;
import net.elsaza.liverig.plugin.util.MapUtils;
import net.elsaza.liverig.plugin.talvitro.config.LogConfig;
import net.elsaza.liverig.plugin.talvitro.config.LogObjectQueryConfig;
import net.elsaza.liverig.plugin.talvitro.config.LogQueryConfig;
import net.elsaza.liverig.plugin.talvitro.config.MessageConfig;
import net.elsaza.liverig.plugin.talvitro.config.MessagesQueryConfig;
import net.elsaza.liverig.plugin.talvitro.config.QueryConfig;
import net.elsaza.liverig.plugin.talvitro.config.TrajectoryConfig;
import net.elsaza.liverig.plugin.talvitro.objects.Location;
import net.elsaza.liverig.plugin.talvitro.objects.LogCurveInfo;
import net.elsaza.liverig.plugin.talvitro.objects.Measure;
import net.elsaza.liverig.plugin.talvitro.objects.Reference;
import net.elsaza.liverig.plugin.talvitro.objects.TrajectoryStation;
import net.elsaza.liverig.plugin.talvitro.queryable.Log;
import net.elsaza.liverig.plugin.talvitro.queryable.Messages;
import net.elsaza.liverig.plugin.talvitro.queryable.Trajectory;
import net.elsaza.liverig.plugin.talvitro.writer.CommonQuerierWriter;
import net.elsaza.liverig.plugin.talvitro.writer.CustomDataQuerierWriter;
import net.elsaza.liverig.plugin.talvitro.writer.LogQuerierWriter;
import net.elsaza.liverig.plugin.talvitro.writer.MessageQuerierWriter;
import net.elsaza.liverig.plugin.talvitro.writer.TrajectoryQuerierWriter;
import net.elsaza.liverig.plugin.talvitro.writer.WellQuerierWriter;
import net.elsaza.liverig.plugin.talvitro.writer.WellboreQuerierWriter;
import net.elsaza.liverig.units.UnitConverter;
import net.elsaza.liverig.util.XMLOutputFactoryFactory;
import net.elsaza.liverig.util.XMLStreamWriterAutoCloseable;
import net.elsaza.liverig.talvitro.TALVITROException;
import net.elsaza.liverig.talvitro.objects.ApiVers;
import net.elsaza.pipes.time.Clock;
import net.elsaza.pipes.time.Period;
import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the shared dependencies for all queries. Every public query entry point funnels into the
 * collection-level query method, which owns the XML writer and the output buffer.
 */
public class TALVITROQuerier {
    private static final Logger LOGGER = LoggerFactory.getLogger(TALVITROQuerier.class);

    private final Live.Engine engine;
    private final Clock clock;
    private final FilteredCurves standardCurves;
    private final TALVITROExtensionConfig config;
    /**
     * Passed to makeSpan for both data queries and timestamp queries, together with the clock.
     */
    private final Period spanLimit;
    /**
     * May be null, in which case reportStart and reportComplete do nothing.
     */
    private final TALVITROQuerierReporter reporter;
    /**
     * Passed to every configuration lookup, so matching wells, logs and other objects depend on
     * the registered rigs.
     */
    private final RigRegistry rigRegistry;

    public TALVITROQuerier(Live.Engine engine, Clock clock, FilteredCurves standardCurves, TALVITROExtensionConfig config, Period spanLimit, TALVITROQuerierReporter reporter, RigRegistry rigRegistry) {
        this.engine = engine;
        this.clock = clock;
        this.standardCurves = standardCurves;
        this.config = config;
        this.spanLimit = spanLimit;
        this.reporter = reporter;
        this.rigRegistry = rigRegistry;
    }

    /**
     * Null-safe, so callers can report unconditionally whether or not a reporter was supplied.
     */
    private void reportStart(TALVITROQueryParser.TALVITROQuery query, long startTimestamp) {
        if (reporter != null) reporter.reportStart(query, startTimestamp);
    }

    private void reportComplete(TALVITROQueryParser.TALVITROQuery query, long startTimestamp, long endTimestamp, boolean found) {
        if (reporter != null) reporter.reportComplete(query, startTimestamp, endTimestamp, found);
    }

    /**
     * Entry point for a single query with epoch-millisecond bounds. The bounds are formatted as
     * date-time strings so the same parsed query object is built as for a textual request. A null
     * bound stays null and leaves that end of the range open.
     */
    public String query(String object, String uidWell, String uidWellbore, String uid, Long start, Long end, String indexType, boolean hasLogData, boolean failIfNoData, String apiVers, String returnElements) throws TALVITROException {
        return query(object, uidWell, uidWellbore, uid,
                start != null ? DateTimeKt.printDateTime(start) : null,
                end != null ? DateTimeKt.printDateTime(end) : null,
                indexType, hasLogData, failIfNoData, apiVers, returnElements);
    }

    /**
     * failIfNoData is set after construction because the query constructor does not take it.
     */
    private String query(String object, String uidWell, String uidWellbore, String uid, String start, String end, String indexType, boolean hasLogData, boolean failIfNoData, String apiVers, String returnElements) throws TALVITROException {
        TALVITROQueryParser.TALVITROQuery query = new TALVITROQueryParser.TALVITROQuery(object, uidWell, uidWellbore, uid, start, end, indexType, hasLogData, apiVers, returnElements);
        query.setFailIfNoData(failIfNoData);
        return query(query);
    }

    /**
     * The collection element is the object name with "s" appended, for example "log" becomes
     * "logs" and "trajectory" becomes "trajectorys". A single query is wrapped in a singleton
     * collection.
     */
    private String query(TALVITROQueryParser.TALVITROQuery query) throws TALVITROException {
        return query(query.getObject() + "s", query.getApiVers(), Collections.singleton(query));
    }

    /**
     * Parses a complete textual request. The parser supplies the collection element name, the
     * schema version (which may be absent) and the queries, and any parse failure surfaces from
     * parseQuery before output starts.
     */
    public String query(String queryIn) throws TALVITROException {
        TALVITROQueryParser parser = new TALVITROQueryParser();
        parser.parseQuery(queryIn);
        return query(parser.collection(), parser.apiVers(), parser.queries());
    }

    /**
     * Writes the XML declaration and then the root element, in the version's namespace and with
     * its version attribute; a missing version falls back to the default constant. Every query
     * runs even after an earlier one has found data. writeEndDocument closes the still-open root
     * element, so no explicit end element is written.
     */
    private String query(String collection, @Nullable ApiVers apiVers, Iterable<TALVITROQueryParser.TALVITROQuery> queries) throws TALVITROException {
        if (apiVers == null) apiVers = ApiVers.TALVITRO_131;
        StringWriter sw = new StringWriter();
        try (XMLStreamWriterAutoCloseable ac = XMLOutputFactoryFactory.createXMLStreamWriter(sw)) {
            XMLStreamWriter writer = ac.get();
            writer.writeStartDocument("utf-8", "1.0");
            writer.setDefaultNamespace(apiVers.getSchemaNamespace());
            writer.writeStartElement(apiVers.getSchemaNamespace(), collection);
            writer.writeDefaultNamespace(apiVers.getSchemaNamespace());
            writer.writeAttribute("version", apiVers.getSchemaVersion());
            // Each flag becomes true if any single query sets it: found when at least one query
            // wrote something, failIfNoData when at least one query asked for it.
            boolean found = false;
            boolean failIfNoData = false;

            for (TALVITROQueryParser.TALVITROQuery query : queries) {
                if (query(writer, query)) found = true;
                if (query.shouldFailIfNoData()) failIfNoData = true;
            }
            // Only when no query found anything and at least one query asked to fail is the answer
            // an empty string instead of an empty collection, and any XML already buffered is
            // discarded. For example, with two queries where only one finds data, the full
            // document is returned.
            if (!found && failIfNoData) return "";

            writer.writeEndDocument();
        } catch (XMLStreamException e) {
            // XML writing failures become a TALVITROException with a fixed code. The buffer is
            // only turned into a string after writeEndDocument has succeeded.
            throw new TALVITROException((short) -999, e);
        }
        return sw.toString();
    }

    /**
     * Times the lookup in wall-clock milliseconds and reports its start, end and whether anything
     * was found. If queryObject throws, reportComplete is not reached for that query.
     */
    private boolean query(XMLStreamWriter writer, TALVITROQueryParser.TALVITROQuery query) throws TALVITROException, XMLStreamException {
        long start = System.currentTimeMillis();

        reportStart(query, start);
        boolean found = queryObject(writer, query);
        reportComplete(query, start, System.currentTimeMillis(), found);

        return found;
    }

    /**
     * Dispatches on the exact lowercase object name. Any other name writes nothing and counts as
     * not found.
     */
    private boolean queryObject(XMLStreamWriter writer, TALVITROQueryParser.TALVITROQuery query) throws TALVITROException, XMLStreamException {
        LOGGER.info("Query for {} (well {}, wellbore {}, uid {}) start={}{} end={}{} start={} end={}  indexType={} data={}", query.getObject(), query.getUidWell(), query.getUidWellbore(), query.getUid(), query.getStartIndex(), query.getStartIndexUom(), query.getEndIndex(), query.getEndIndexUom(), query.getStartDateTimeIndex(), query.getEndDateTimeIndex(), query.getIndexType(), query.hasLogData());

        if ("well".equals(query.getObject())) {
            return queryWells(writer, query);
        }
        if ("wellbore".equals(query.getObject())) {
            return queryWellbores(writer, query);
        }
        if ("log".equals(query.getObject())) {
            return queryLogs(writer, query);
        }
        if ("message".equals(query.getObject())) {
            return queryMessages(writer, query);
        }

        if ("trajectory".equals(query.getObject())) {
            return queryTrajectorys(writer, query);
        }

        return false;
    }

    /**
     * Writes each matched well in list order. When neither lookup returns a well, nothing is
     * written and the result is false.
     */
    private boolean queryWells(XMLStreamWriter writer, TALVITROQueryParser.TALVITROQuery query) throws XMLStreamException {
        // Copied, since the list of a uid query is a fixed-size singleton or empty list. Both calls
        // are merged, so a well may appear twice if both sources return it.
        List<TALVITROExtensionConfig.Well> wells = new ArrayList<>(config.wells(query.getUid(), rigRegistry));
        wells.addAll(config.wells(query.getUid(), rigRegistry, true));
        LOGGER.info("{} wells found with uid {}", wells.size(), query.getUid());
        if (wells.isEmpty()) return false;

        for (TALVITROExtensionConfig.Well well : wells) {
            WellQuerierWriter.writeWell(writer, query.getApiVers(), well);
        }
        return true;
    }

    /**
     * Uses the same two-lookup pattern as wells, filtered by the well uid and the wellbore uid.
     * The second lookup's results are appended to the list returned by the first.
     */
    private boolean queryWellbores(XMLStreamWriter writer, TALVITROQueryParser.TALVITROQuery query) throws XMLStreamException {
        List<TALVITROExtensionConfig.Wellbore> wellbores = config.wellbores(query.getUidWell(), query.getUid(), rigRegistry);
        wellbores.addAll(config.wellbores(query.getUidWell(), query.getUid(), rigRegistry, true));
        LOGGER.info("{} wellbores found with uidWell {} and uid {}", wellbores.size(), query.getUidWell(), query.getUid());
        if (wellbores.isEmpty()) return false;

        for (TALVITROExtensionConfig.Wellbore wellbore : wellbores) {
            WellboreQuerierWriter.writeWellbore(writer, query.getApiVers(), wellbore);
        }
        return true;
    }

    /**
     * Resolves each matched log to a LogConfig. Data rows are written only when the query asks for
     * them and at most one log matched. For example, a data query matching three logs gets headers
     * with start and end indexes for each log and no rows.
     */
    private boolean queryLogs(XMLStreamWriter writer, TALVITROQueryParser.TALVITROQuery query) throws TALVITROException, XMLStreamException {
        List<LogConfig> logs = config.logs(query, rigRegistry).stream().map(this::logConfig).collect(Collectors.toList());
        LOGGER.info("{} logs {} found with uidWell {}, uidWellbore {} and uid {}", logs.size(), query.getIndexType(), query.getUidWell(), query.getUidWellbore(), query.getUid());
        if (logs.isEmpty()) return false;

        boolean outputLogData = query.hasLogData() && logs.size() <= 1;
        for (LogConfig log : logs) {
            // Stops at the first log that reports no data under failIfNoData. Logs already written
            // stay in the output while the query as a whole counts as not found.
            if (!queryLog(writer, query, log, outputLogData)) return false;
        }
        return true;
    }

    /**
     * Messages are looked up by well and wellbore only. The query uid filters individual messages
     * later, inside the per-config message query.
     */
    private boolean queryMessages(XMLStreamWriter writer, TALVITROQueryParser.TALVITROQuery query) throws TALVITROException, XMLStreamException {
        List<MessageConfig> messages = config.messages(query.getUidWell(), query.getUidWellbore(),rigRegistry).stream().map(this::messageConfig).collect(Collectors.toList());
        LOGGER.info("{} messages found with uidWell {}, uidWellbore {} and uid {}", messages.size(), query.getUidWell(), query.getUidWellbore(), query.getUid());
        if (messages.isEmpty()) return false;

        for (MessageConfig msgs : messages) {
            // Date-time bounds are passed as epoch-millisecond Longs and become Doubles in the
            // overload.
            if (!queryMessages(writer, query.getApiVers(), msgs, query.getUid(), query.getStartDateTimeTimestamp(), query.getEndDateTimeTimestamp(), query.shouldFailIfNoData())) return false;
        }
        return true;
    }

    private boolean queryTrajectorys(XMLStreamWriter writer, TALVITROQueryParser.TALVITROQuery query) throws TALVITROException, XMLStreamException {
        // Each trajectory is paired with its own object configuration to build its
        // TrajectoryConfig.
        List<TrajectoryConfig> trajectories = config.trajectorys(query.getUidWell(), query.getUidWellbore(), query.getUid(), rigRegistry).stream().map(trajectory -> trajectoryConfig(trajectory, trajectory.objectConfig())).collect(Collectors.toList());
        LOGGER.info("{} trajectories found with uidWell {}, uidWellbore {} and uid {}", trajectories.size(), query.getUidWell(), query.getUidWellbore(), query.getUid());
        if (trajectories.isEmpty()) return false;


        for (TrajectoryConfig trajectoriesConfig : trajectories) {
            // As with logs, the first trajectory without data under failIfNoData ends the loop and
            // leaves earlier output in place.
            if (!queryTrajectorys(writer, query.getApiVers(), trajectoriesConfig, query.shouldFailIfNoData())) return false;
        }
        return true;
    }

    @NotNull
    protected LogQueryConfig logQueryConfig(@NotNull Log log) {
        return config.getLogConfig(log, standardCurves);
    }

    /**
     * A log without an object configuration gets a query-based config; otherwise the object-based
     * config is built from it.
     */
    @NotNull
    protected LogConfig logConfig(@NotNull Log log) {
        if (log.objectConfig() == null) return logQueryConfig(log);
        return logConfig(log, log.objectConfig());
    }

    @NotNull
    private LogObjectQueryConfig logConfig(@NotNull Log log, @NotNull ObjectConfig objectConfig) {
        return config.getLogConfig(log, standardCurves, objectConfig);
    }

    @NotNull
    private TrajectoryConfig trajectoryConfig(@NotNull Trajectory trajectory, @NotNull ObjectConfig objectConfig) {
        return config.getTrajectoryConfig(trajectory, objectConfig);
    }

    @NotNull
    protected MessageConfig messageConfig(@NotNull Messages messages) {
        // Follows the same choice as logConfig: a query-based config without an object
        // configuration, an object-based config with one.
        if (messages.objectConfig() == null) return messagesQueryConfig(messages);
        return messageConfig(messages, messages.objectConfig());
    }


    @NotNull
    protected MessagesQueryConfig messagesQueryConfig(@NotNull Messages messages) {
        return config.getMessagesConfig(messages);
    }

    /**
     * Package-private overload that accepts a null object configuration and passes it through
     * unchanged.
     */
    @NotNull
    MessageConfig messageConfig(@NotNull Messages messages, @Nullable ObjectConfig objectConfig) {
        return config.getMessagesConfig(messages, objectConfig);
    }

    /**
     * Date-time logs take the query's millisecond bounds. Depth logs take depth bounds expressed
     * in the log's own depth unit. Both become Doubles before the live query runs.
     */
    private boolean queryLog(XMLStreamWriter writer, TALVITROQueryParser.TALVITROQuery query, LogConfig log, boolean outputLogData) throws TALVITROException, XMLStreamException {
        if (log.getIndexType() == TALVITROExtensionConfig.IndexType.DATE_TIME) {
            return queryLog(writer, log, query.getStartDateTimeTimestamp(), query.getEndDateTimeTimestamp(), outputLogData, query.shouldFailIfNoData(), query.getRequested(), query.getApiVers(), query.getReturnElements(), log.getWell().customDataQuerierWriter());
        }
        return queryLog(writer, log, query.getStartDepth(log.getDepthUnit()), query.getEndDepth(log.getDepthUnit()), outputLogData, query.shouldFailIfNoData(), query.getRequested(), query.getApiVers(), query.getReturnElements(), log.getWell().customDataQuerierWriter());
    }

    /**
     * Widens the Long bounds to Double and keeps a null bound null, meaning open.
     */
    private boolean queryLog(XMLStreamWriter writer, LogConfig log, Long start, Long end, boolean outputLogData, boolean failIfNoData, Set<String> requested, @NotNull ApiVers apiVers, String returnElements, CustomDataQuerierWriter customDataQuerierWriter) throws TALVITROException, XMLStreamException {
        return queryLog(writer, log, start != null ? start.doubleValue() : null, end != null ? end.doubleValue() : null, outputLogData, failIfNoData, requested, apiVers, returnElements, customDataQuerierWriter);
    }

    /**
     * Raw logs discover their curves from the events themselves and emit one row per event. Other
     * logs use the configured curves plus optional extras and group events that share a timestamp
     * into one row. Rows are built even when data is not written, because failIfNoData is judged
     * on them. When rows are not written, a second pair of queries finds the first and last
     * timestamps in the range for the header.
     */
    private boolean queryLog(XMLStreamWriter writer, LogConfig logConfig, Double start, Double end, boolean outputLogData, boolean failIfNoData, Set<String> requested, @NotNull ApiVers apiVers, String returnElements, CustomDataQuerierWriter customDataQuerierWriter) throws TALVITROException, XMLStreamException {
        if (logConfig.getRaw()) {
            NavigableSet<Event> events = runQueries((QueryConfig) logConfig, start, end);

            Map<String, LogCurveInfo> curves = getLogCurveInfos(events);
            List<Map<String, String>> data = mergeRawLogData(logConfig, curves, events);

            // Checked before anything is written, so a log that fails leaves none of its own
            // elements in the output.
            if (failIfNoData && data.isEmpty()) return false;

            LogQuerierWriter.LogParameters logParameters = new LogQuerierWriter.LogParameters(logConfig, outputLogData, outputLogData ? null : runTimestampQueries((QueryConfig) logConfig, start, end), curves, data, requested, apiVers, returnElements, customDataQuerierWriter);

            LogQuerierWriter.writeLog(writer, logParameters);

        } else {
            Map<String, LogCurveInfo> curves = logConfig.getCurves();
            NavigableSet<Event> events = runQueries((QueryConfig) logConfig, start, end);
            Map<String, LogCurveInfo> extraCurves = extraCurves(logConfig, curves.keySet(), events);
            List<Map<String, String>> data = mergeLogData(logConfig, curves, extraCurves, events);

            if (failIfNoData && data.isEmpty()) return false;

            // Copied into a LinkedHashMap so the configured curves keep their order, with extras
            // appended after them, and the config's own map is left unmodified.
            curves = new LinkedHashMap<>(curves);
            curves.putAll(extraCurves);

            LogQuerierWriter.LogParameters logParameters = new LogQuerierWriter.LogParameters(logConfig, outputLogData, outputLogData ? null : runTimestampQueries((QueryConfig) logConfig, start, end), curves, data, requested, apiVers, returnElements, customDataQuerierWriter);
            LogQuerierWriter.writeLog(writer, logParameters);
        }
        return true;
    }

    /**
     * Returns an empty map unless the log includes extras. Otherwise it scans each event's "extra"
     * map for entries whose value is a map with a String "uom" and a non-null "value", skipping
     * mnemonics that are already configured. The key stays the original mnemonic, while the
     * LogCurveInfo carries the renamed one. If a mnemonic appears in several events, the first one
     * wins. For example, an extra entry {"rpm": {"uom": "rpm", "value": 120}} yields key "rpm".
     */
    private static Map<String, LogCurveInfo> extraCurves(LogConfig log, Set<? extends String> curves, Collection<? extends Event> events) {
        if (!log.getIncludeExtra()) return Collections.emptyMap();
        Function<String, String> renamer = log.getRenamer();
        return events.stream()
                .map(Event::extra)
                .filter(obj -> obj instanceof Map)
                .flatMap(map -> ((Map<?, ?>) map).entrySet().stream())
                .filter(entry -> entry.getKey() instanceof String
                        && entry.getValue() instanceof Map
                        && !curves.contains(entry.getKey())
                        && ((Map<?, ?>) (entry.getValue())).get("uom") instanceof String
                        && ((Map<?, ?>) (entry.getValue())).get("value") != null)
                .collect(Collectors.toMap(
                        entry -> (String) entry.getKey(),
                        entry -> {
                            Map<?, ?> map = (Map<?, ?>) entry.getValue();
                            Object description = map.get("description");
                            return new LogCurveInfo(renamer.apply((String) entry.getKey()), (String) map.get("uom"), description instanceof String ? (String) description : null);
                        }, (t, u) -> t));
    }

    /**
     * Consumes the sorted events in timestamp order and builds one row per distinct non-zero
     * timestamp. Values are keyed by mnemonic and converted to each curve's unit, and the index
     * column is added last. Events whose timestamp is zero, which is what a missing or non-numeric
     * timestamp field produces, are skipped.
     */
    private List<Map<String, String>> mergeLogData(LogConfig log, Map<? extends String, ? extends LogCurveInfo> curves, Map<? extends String, ? extends LogCurveInfo> extraCurves, NavigableSet<? extends Event> events) {
        // runQueries asked for one event more than the limit. If more than the limit arrived, the
        // last event is removed and its timestamp marks where to stop, so a possibly incomplete
        // final row is dropped. For example, with limit 100 and 101 events, if the last is at 5000
        // the loop breaks at the first group at 5000.
        Event extraEvent = log.getEventLimit() != null && events.size() > log.getEventLimit() ? events.pollLast() : null;
        double tailTimestamp = extraEvent != null ? extraEvent.timestamp() : 0;

        List<Map<String, String>> data = new ArrayList<>();
        // One GMT calendar is reused for every row's date-time index.
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ROOT);
        Event event = events.pollFirst();
        while (event != null) {
            double timestamp = 0;
            // Skips zero-timestamp events. This loop can only end with timestamp still zero when
            // the set ran out.
            while (event != null && (timestamp = event.timestamp()) == 0)
                event = events.pollFirst();
            // With no removed tail event, tailTimestamp is zero. This check then matches only when
            // the events ran out while skipping zeros, which ends the loop.
            if (timestamp == tailTimestamp) break;

            Map<String, String> line = new HashMap<>(curves.size());
            while (event != null && event.timestamp() == timestamp) {
                String mnemonic = event.mnemonic();
                LogCurveInfo curve = curves.get(mnemonic);
                // Events whose mnemonic is not a configured curve add no value here, but their
                // extras can still fill extra columns.
                if (curve != null)
                    line.put(mnemonic, valueOfOrNull(UnitConverter.convert(Type.NUMBER.cast(event.value()), event.unit(), curve.getUnit())));
                mergeExtra(line, event, extraCurves);
                event = events.pollFirst();
            }
            // A timestamp that produced no values gets no row at all, not even an index value.
            if (line.isEmpty()) continue;

            String value;
            // Date-time indexes print the millisecond timestamp as ISO 8601 in GMT. Depth indexes
            // use the double's own text, for example 1200 becomes "1200.0".
            if (log.getIndexType() == TALVITROExtensionConfig.IndexType.DATE_TIME) {
                calendar.setTimeInMillis((long) timestamp);
                value = DatatypeConverter.printDateTime(calendar);
            } else {
                value = String.valueOf(timestamp);
            }
            line.put(log.getIndexMnemonic(), value);
            data.add(line);
        }
        return data;
    }

    /**
     * Emits one row per event with no grouping by timestamp. Each curve's value is read from the
     * event field named by its mnemonic, and only fields that hold both "uom" and "value"
     * contribute. Events that yield no values are dropped.
     */
    private List<Map<String, String>> mergeRawLogData(LogConfig logConfig, Map<? extends String, ? extends LogCurveInfo> curves, NavigableSet<? extends Event> events) {
        List<Map<String, String>> data = new ArrayList<>();
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ROOT);
        for (Event event : events) {
            Map<String, String> line = new HashMap<>(curves.size());
            double timestamp = event.timestamp();
            for (LogCurveInfo curve : curves.values()) {
                Map<String, Object> map = (Map<String, Object>) event.event().get(curve.getMnemonic());
                if (map != null && map.containsKey("uom") && map.containsKey("value"))
                    line.put(curve.getMnemonic(), valueOfOrNull(UnitConverter.convert(Type.NUMBER.cast(map.get("value")), MapUtils.getString(map, "uom"), curve.getUnit())));
            }
            if (line.isEmpty()) continue;

            String value;
            if (logConfig.getIndexType() == TALVITROExtensionConfig.IndexType.DATE_TIME) {
                calendar.setTimeInMillis((long) timestamp);
                value = DatatypeConverter.printDateTime(calendar);
            } else {
                value = String.valueOf(timestamp);
            }
            line.put(logConfig.getIndexMnemonic(), value);
            data.add(line);
        }
        return data;
    }

    /**
     * Fills a row with extra-curve values taken from one event. A mnemonic already present in the
     * row, whether from a configured curve or from an earlier event at the same timestamp, is
     * kept, so the first value wins.
     */
    private static void mergeExtra(Map<String, String> line, Event event, Map<? extends String, ? extends LogCurveInfo> extraCurves) {
        if (extraCurves.isEmpty()) return;
        Object extra = event.extra();
        if (!(extra instanceof Map)) return;

        for (Map.Entry<? extends String, ? extends LogCurveInfo> entry : extraCurves.entrySet()) {
            String mnemonic = entry.getKey();
            if (line.containsKey(mnemonic)) continue;
            Object obj = ((Map<?, ?>) extra).get(mnemonic);
            if (!(obj instanceof Map)) continue;
            Map<?, ?> map = (Map<?, ?>) obj;
            Object value = map.get("value");
            Object unit = map.get("uom");

            if (unit instanceof String && value != null)
                line.put(mnemonic,
                        valueOfOrNull(UnitConverter.convert(Type.NUMBER.cast(value), (String) unit, entry.getValue().getUnit())));
        }
    }

    private boolean queryMessages(XMLStreamWriter writer, ApiVers apiVers, MessageConfig msgs, String uid, Long start, Long end, boolean failIfNoData) throws TALVITROException, XMLStreamException {
        // Widens the millisecond bounds to Double and keeps nulls as open ends.
        return queryMessages(writer, apiVers, msgs, uid, start != null ? start.doubleValue() : null, end != null ? end.doubleValue() : null, failIfNoData);
    }

    /**
     * Runs the live query, converts events to messages in timestamp order and drops those that
     * makeMessage rejects. A null or empty uid disables the uid filter; otherwise only exact
     * matches remain.
     */
    private boolean queryMessages(XMLStreamWriter writer, ApiVers apiVers, MessageConfig msgs, String uid, Double start, Double end, boolean failIfNoData) throws TALVITROException, XMLStreamException {
        NavigableSet<Event> events = runQueries((QueryConfig) msgs, start, end);

        String uidPrefix = msgs.getUidPrefix();
        // The uid filter compares against the final uid, so with class-style uids the caller must
        // pass the prefixed, hyphenated form.
        Stream<MessageQuerierWriter.Message> stream = events.stream().map(event -> makeMessage(event, uidPrefix, msgs.getUidType())).filter(Objects::nonNull);
        if (!Strings.isNullOrEmpty(uid)) {
            stream = stream.filter(message -> uid.equals(message.getUid()));
        }

        List<MessageQuerierWriter.Message> messages = stream.collect(Collectors.toList());
        if (failIfNoData && messages.isEmpty()) return false;

        MessageQuerierWriter.writeMessages(writer, apiVers, msgs, messages, msgs.getWell().customDataQuerierWriter());
        return true;
    }

    /**
     * Returns null to skip an event when its timestamp is not positive (this also covers zero and
     * NaN), when its type is missing or fromString rejects it, or when uid, name or text is
     * missing. The type falls back from "type" to "typeMessage", and the text falls back from
     * "text" to "messageText".
     */
    @Nullable
    private static MessageQuerierWriter.Message makeMessage(@NotNull Event event, @NotNull String uidPrefix, @NotNull UidType uidType) {
        double timestamp = event.timestamp();
        if (!(timestamp > 0)) return null;
        MessageType type;
        try {
            String typeString = event.getString("type");
            if (typeString == null) typeString = event.getString("typeMessage");
            if (typeString == null) return null;
            type = MessageType.fromString(typeString);
        } catch (IllegalArgumentException e) {
            return null;
        }

        String uid = event.getString("uid");
        String name = event.getString("name");
        String text = event.getString("text");
        if (text == null) text = event.getString("messageText");
        if (uid == null || name == null || text == null) return null;

        // With class uids, the prefix is prepended and dots are replaced by hyphens. For example,
        // prefix "m-" and uid "a.b" become "m-a-b". Any other uid type leaves the uid as it is.
        uid = UidType.CLASS == uidType ? uidPrefix + uid.replace('.', '-') : uid;
        Map<?, ?> mdMap = MapUtils.getMapOrValue(event.event, "md");
        // An empty md map means no measured depth, so the measure is null rather than a measure
        // with empty fields.
        MessageQuerierWriter.Measure mdMeasure = mdMap.isEmpty() ? null : new MessageQuerierWriter.Measure(MapUtils.getDouble(mdMap, "value"), MapUtils.getString(mdMap, "uom"));

        Map<?, ?> mdBitMap = MapUtils.getMapOrValue(event.event, "mdBit");
        MessageQuerierWriter.Measure mdBitMeasure = mdBitMap.isEmpty() ? null : new MessageQuerierWriter.Measure(MapUtils.getDouble(mdBitMap, "value"), MapUtils.getString(mdBitMap, "uom"));
        // Each parameter entry supplies an index, a name and a value. A missing list yields no
        // parameters.
        List<Map<String, Object>> parametersListMap = (List<Map<String, Object>>) MapUtils.getListOrEmpty(event.event, "param");
        List<MessageQuerierWriter.Parameter> parameters = new ArrayList<>();
        for (Map<String, Object> params : parametersListMap) {
            parameters.add(new MessageQuerierWriter.Parameter(MapUtils.getLong(params, "index"), MapUtils.getString(params, "name"), MapUtils.getString(params, "value")));
        }
        Map commonDataMap = MapUtils.getMapOrValue(event.event, "commonData");
        // Common data is attached only when its map is not empty.
        MessageQuerierWriter.CommonData commonData = commonDataMap.isEmpty() ? null : new MessageQuerierWriter.CommonData(MapUtils.getString(commonDataMap, "itemState"), MapUtils.getString(commonDataMap, "comments"));
        return new MessageQuerierWriter.Message(
                uid,
                MapUtils.getString(event.event, "nameWell"),
                MapUtils.getString(event.event, "nameWellbore"),
                MapUtils.getString(event.event, "name"),
                MapUtils.getString(event.event, "activityCode"),
                mdMeasure,
                mdBitMeasure,
                (long) timestamp,
                MapUtils.getString(event.event, "dTim"),
                type,
                text,
                parameters,
                MapUtils.getString(event.event, "severity"),
                MapUtils.getString(event.event, "warnProbability"),
                commonData);
    }

    /**
     * Runs the trajectory query without bounds. The first event's complete field map supplies the
     * header fields, and every event becomes a station.
     */
    private boolean queryTrajectorys(XMLStreamWriter writer, @NotNull ApiVers apiVers, TrajectoryConfig config, boolean failIfNoData) throws TALVITROException, XMLStreamException {
        NavigableSet<Event> events = runQueries(config, null, null);
        // When no failure is requested, an empty result still writes a trajectory with empty
        // header fields and no stations.
        if (failIfNoData && events.isEmpty()) return false;

        Map<String, Object> complementaryFields = Collections.emptyMap();
        if (!events.isEmpty()) {
            Event event = events.first();
            if (event != null) {
                complementaryFields = event.event;
            }
        }

        TrajectoryQuerierWriter.writeTrajectory(writer, apiVers, config, complementaryFields, getTrajectoryStations(events), config.getWell().customDataQuerierWriter());
        return true;
    }

    /**
     * Builds the raw curve set from the union of every event's fields. Keys starting with the
     * "liverig__" prefix are ignored, and only map values with a String "uom" and a non-null
     * "value" count. The first event that has a mnemonic fixes its unit and description, and the
     * resulting map has no defined order.
     */
    private Map<String, LogCurveInfo> getLogCurveInfos(Collection<? extends Event> events) {
        return events.stream()
                .map(Event::event)
                .flatMap(map -> map.entrySet().stream())
                .filter(entry -> !entry.getKey().startsWith("liverig__") &&
                        entry.getValue() instanceof Map &&
                        ((Map<?, ?>) (entry.getValue())).get("uom") instanceof String &&
                        ((Map<?, ?>) (entry.getValue())).get("value") != null)
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> {
                            Map<?, ?> map = (Map<?, ?>) entry.getValue();
                            Object description = map.get("description");
                            return new LogCurveInfo(entry.getKey(), (String) map.get("uom"), description instanceof String ? (String) description : null);
                        }, (t, u) -> t));
    }

    /**
     * Keys stations by their "uid" field in event order through a LinkedHashMap. A repeated uid
     * keeps its first station.
     */
    protected Map<String, TrajectoryStation> getTrajectoryStations(Collection<? extends Event> events) {
        return events.stream()
                .map(Event::event)
                .collect(Collectors.toMap(
                        entry -> (String) entry.get("uid"),
                        this::createTrajectoryStation, (t, u) -> t, LinkedHashMap::new));
    }


    /**
     * Boolean flags use Boolean.valueOf, so only a case-insensitive "true" string gives true, and
     * an absent value gives false. The target is always null. Measures come from a fixed list of
     * 17 keys, while rawData, corUsed, valid and matrixCov take every key of their nested maps.
     */
    @NotNull
    protected TrajectoryStation createTrajectoryStation(Map<String, Object> entry) {
        // Absent text fields become empty strings, as the station's fields are non-null.
        String uid = Strings.nullToEmpty((String) entry.get("uid"));
        Reference target = null;
        String dTimStn = Strings.nullToEmpty((String) entry.get("dTimStn"));
        String typeTrajStation = Strings.nullToEmpty((String) entry.get("typeTrajStation"));
        String modelToolError = Strings.nullToEmpty((String) entry.get("modelToolError"));
        Boolean gravAccelCorUsed = Boolean.valueOf((String) entry.get("gravAccelCorUsed"));
        Boolean magXAxialCorUsed = Boolean.valueOf((String) entry.get("magXAxialCorUsed"));
        Boolean sagCorUsed = Boolean.valueOf((String) entry.get("sagCorUsed"));
        Map<String, Measure> measures = makeMeasures(Stream.of(
                "md", "tvd", "incl", "azi", "mtf", "gtf", "dispNs",
                "dispEw", "vertSect", "dls", "rateTurn", "rateBuild",
                "mdDelta", "tvdDelta", "gravTotalUncert", "dipAngleUncert",
                "magTotalUncert"), entry);
        Boolean magDrlstrCorUsed = Boolean.valueOf((String) entry.get("magDrlstrCorUsed"));
        String statusTrajStation = Strings.nullToEmpty((String) entry.get("statusTrajStation"));
        Map<String, Measure> rawData = makeMeasures(MapUtils.getMapOrValue(entry, "rawData").keySet().stream(), MapUtils.getMapOrValue(entry, "rawData"));
        Map<String, Measure> corUsed = makeMeasures(MapUtils.getMapOrValue(entry, "corUsed").keySet().stream(), MapUtils.getMapOrValue(entry, "corUsed"));
        Map<String, Measure> valid = makeMeasures(MapUtils.getMapOrValue(entry, "valid").keySet().stream(), MapUtils.getMapOrValue(entry, "valid"));
        Map<String, Measure> matrixCov = makeMeasures(MapUtils.getMapOrValue(entry, "matrixCov").keySet().stream(), MapUtils.getMapOrValue(entry, "matrixCov"));
        // Kept as a raw list of maps; null becomes an empty location list in makeLocations.
        List locations = (List) entry.get("locations");
        return new TrajectoryStation(uid,
                target,
                dTimStn,
                typeTrajStation,
                measures,
                modelToolError,
                gravAccelCorUsed,
                magXAxialCorUsed,
                sagCorUsed,
                magDrlstrCorUsed,
                statusTrajStation,
                rawData,
                corUsed,
                valid,
                matrixCov,
                makeLocations(locations));
    }

    /**
     * Includes only ids whose value is a map. Such a map without "uom" or "value" is still stored,
     * but with a null measure.
     */
    private Map<String, Measure> makeMeasures(Stream<?> ids, Map<?, ?> map) {
        Map<String, Measure> measures = new HashMap<>();
        ids.forEach(id -> {
            Object measure = map.get(id);
            if (measure instanceof Map) {
                measures.put((String) id, makeMeasure((Map) measure));
            }

        });
        return measures;
    }

    /**
     * A null list yields an empty list, so stations never carry null locations.
     */
    private List<Location> makeLocations(List<Map<String, Map>> map) {
        List<Location> locations = new ArrayList<>();
        if (map == null) return locations;
        for (Map location : map) {
            locations.add(makeLocation(location));
        }
        return locations;
    }

    /**
     * Each nested part that lacks its required keys becomes null in the location.
     */
    private Location makeLocation(@NotNull Map map) {
        return new Location(MapUtils.getString(map, "uid"),
                makeReference(MapUtils.getMapOrValue(map, "wellCRS")),
                makeMeasure(MapUtils.getMapOrValue(map, "latitude")),
                makeMeasure(MapUtils.getMapOrValue(map, "longitude")),
                makeMeasure(MapUtils.getMapOrValue(map, "easting")),
                makeMeasure(MapUtils.getMapOrValue(map, "northing")));
    }

    /**
     * Null unless the map holds both "uidRef" and "value".
     */
    private Reference makeReference(Map map) {
        if (map.isEmpty() || !map.containsKey("uidRef") || !map.containsKey("value"))
            return null;
        return new Reference(MapUtils.getString(map, "uidRef"), MapUtils.getString(map, "value"));
    }

    /**
     * Null unless the map holds both "uom" and "value".
     */
    private Measure makeMeasure(Map map) {
        if (map.isEmpty() || !map.containsKey("uom") || !map.containsKey("value"))
            return null;
        return new Measure(MapUtils.getString(map, "uom"), MapUtils.getDouble(map, "value"));
    }

    /**
     * The span bounds are widened to whole units, for example 1000.4 to 2000.2 becomes 1000 to
     * 2001, while the listener still filters on the exact bounds. Blocks until the listener
     * releases the latch, either on a DestroyInfo control event or when the limit is reached. The
     * engine action is then closed by try-with-resources.
     */
    private NavigableSet<Event> runQueries(QueryConfig queryConfig, Double start, Double end) throws TALVITROException {
        String span = queryConfig.makeSpan(start == null ? null : Math.floor(start), end == null ? null : Math.ceil(end), spanLimit, clock);
        String timestampKey = queryConfig.getEventTimestampKey();
        Integer limit = queryConfig.getEventLimit();
        if (limit != null) {
            // Requests one event more than the limit so that mergeLogData can tell whether the
            // limit was exceeded. For example, limit 100 requests 101 events.
            limit++;
            span += " #partial='" + limit + '\'';
        }
        CountDownLatch done = new CountDownLatch(1);
        SortedLimitedQueryListener listener = new SortedLimitedQueryListener(timestampKey, limit, start, end, done);
        Query query = new Query(queryConfig.makeQuery(null)).listenWith(listener).span(span).preloadWindow();
        LOGGER.info("Query for {}: {}", queryConfig.getNameWell(), query);
        try (Live.Action action = engine.runQueries(query)) {
            // Waits with no timeout, so the calling thread is held until the listener counts down.
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored before the failure is turned into a TALVITRO error.
            throw new TALVITROException((short) -999, "Query interrupted", e);
        } catch (Exception e) {
            LOGGER.error("Exception during query", e);
            throw new TALVITROException((short) -999, e);
        }
        return listener.events();
    }

    /**
     * Runs two one-event queries, makeQuery(1) and makeQuery(-1), over the same span. Both
     * listeners share a latch of two, and each counts down once. The start listener keeps the
     * minimum timestamp and the end listener the maximum. The bounds are not rounded here, and
     * either timestamp is null when its query returned no event.
     */
    private CommonQuerierWriter.Companion.Timestamps runTimestampQueries(QueryConfig queryConfig, Double start, Double end) throws TALVITROException {
        String span = queryConfig.makeSpan(start, end, spanLimit, clock) + " #partial='1'";
        String timestampKey = queryConfig.getEventTimestampKey();
        CountDownLatch done = new CountDownLatch(2);
        TimestampQueryListener startListener = new StartTimestampQueryListener(timestampKey, done);
        TimestampQueryListener endListener = new EndTimestampQueryListener(timestampKey, done);

        Query startQuery = new Query(queryConfig.makeQuery(1)).listenWith(startListener).span(span).preloadWindow();
        Query endQuery = new Query(queryConfig.makeQuery(-1)).listenWith(endListener).span(span).preloadWindow();

        LOGGER.debug("Queries for {}: {} {}", queryConfig.getNameWell(), startQuery, endQuery);

        try (Live.Action startAction = engine.runQueries(startQuery);
             Live.Action endAction = engine.runQueries(endQuery)) {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TALVITROException((short) -999, "Query interrupted", e);
        } catch (Exception e) {
            LOGGER.error("Exception during query", e);
            throw new TALVITROException((short) -999, e);
        }

        return new CommonQuerierWriter.Companion.Timestamps(startListener.timestamp(), endListener.timestamp());
    }

    @NotNull
    public Live.Action queryLastTimestamp(@NotNull QueryConfig queryConfig, @NotNull AtomicReference<Double> lastTimestamp) throws Exception {
        String timestampKey = queryConfig.getEventTimestampKey();
        TimestampQueryListener listener = new LastTimestampQueryListener(timestampKey, lastTimestamp);
        Query query = new Query(queryConfig.makeQuery(null)).listenWith(listener).follow().preloadWindow();
        LOGGER.debug("Last timestamp query for {}: {}", queryConfig.getNameWell(), query);
        return engine.runQueries(query);
    }

    /**
     * Keeps null as null instead of turning it into "null".
     */
    private static String valueOfOrNull(Object obj) {
        return obj == null ? null : obj.toString();
    }

    /**
     * Splits each QueryEvent into its items, calls afterEvent once per batch and releases the
     * latch on a DestroyInfo control event.
     */
    private abstract static class SimpleQueryListener implements QueryListener {
        private CountDownLatch done;

        SimpleQueryListener(CountDownLatch done) {
            this.done = done;
        }

        @Override
        public void onControl(ControlEvent event) {
            LOGGER.debug("onControl: {}", event);
            if (event instanceof DestroyInfo) {
                countDown();
            }
        }

        /**
         * Clearing the latch reference makes the countdown happen at most once per listener. This
         * matters when two listeners share a latch of two, and when a limit countdown is later
         * followed by a DestroyInfo.
         */
        protected void countDown() {
            if (done != null) {
                done.countDown();
                done = null;
            }
        }

        @Override
        public void onEvent(QueryEvent event, boolean history) {
            for (Map<String, Object> item : event) {
                this.onEvent(item, history);
            }
            afterEvent();
        }

        protected abstract void onEvent(Map<String, Object> liveEvent, boolean history);

        protected void afterEvent() {
        }
    }

    /**
     * Collects events with a timestamp field into a TreeSet. The start and end bounds are
     * inclusive and compared exactly. The size limit is checked before the range, so once the set
     * is full, any further event, even one out of range, releases the latch and is dropped.
     */
    private static class SortedLimitedQueryListener extends SimpleQueryListener {
        private final TreeSet<Event> events = new TreeSet<>();
        private final String timestampKey;
        private final Integer limit;
        private final Double start;
        private final Double end;

        SortedLimitedQueryListener(String timestampKey, Integer limit, Double start, Double end, CountDownLatch done) {
            super(done);
            this.timestampKey = timestampKey;
            this.limit = limit;
            this.start = start;
            this.end = end;
        }

        public NavigableSet<Event> events() {
            return events;
        }

        @Override
        protected void onEvent(Map<String, Object> liveEvent, boolean history) {
            if (!liveEvent.containsKey(timestampKey)) return;
            Event event = new Event(timestampKey, liveEvent);

            // A null or non-positive limit disables the cap, leaving release to the DestroyInfo
            // control event.
            if (limit != null && limit > 0 && events.size() >= limit) {
                countDown();
                return;
            }
            if (start != null && Double.compare(event.timestamp(), start) < 0) return;
            if (end != null && Double.compare(event.timestamp(), end) > 0) return;
            events.add(event);
        }
    }

    /**
     * Tracks one timestamp: null until the first event with the key arrives, then merged by the
     * subclass rule.
     */
    private abstract static class TimestampQueryListener extends SimpleQueryListener {
        private final String timestampKey;
        private Double timestamp;

        TimestampQueryListener(String timestampKey, CountDownLatch done) {
            super(done);
            this.timestampKey = timestampKey;
        }

        @Nullable
        public Double timestamp() {
            return timestamp;
        }

        @Override
        protected void onEvent(Map<String, Object> liveEvent, boolean history) {
            if (!liveEvent.containsKey(timestampKey)) return;
            // A present but non-numeric value reads as zero, and zero then takes part in the min
            // or max.
            double eventTimestamp = Event.timestamp(timestampKey, liveEvent);
            if (timestamp == null) timestamp = eventTimestamp;
            else timestamp = mergeTimestamps(timestamp, eventTimestamp);
        }

        protected abstract double mergeTimestamps(double oldTimestamp, double newTimestamp);
    }

    private static class StartTimestampQueryListener extends TimestampQueryListener {
        StartTimestampQueryListener(String timestampKey, CountDownLatch done) {
            super(timestampKey, done);
        }

        @Override
        protected double mergeTimestamps(double oldTimestamp, double newTimestamp) {
            return Math.min(oldTimestamp, newTimestamp);
        }
    }

    private static class EndTimestampQueryListener extends TimestampQueryListener {
        EndTimestampQueryListener(String timestampKey, CountDownLatch done) {
            super(timestampKey, done);
        }

        @Override
        protected double mergeTimestamps(double oldTimestamp, double newTimestamp) {
            return Math.max(oldTimestamp, newTimestamp);
        }
    }

    /**
     * Extends the maximum tracking without a latch. afterEvent copies the current maximum into the
     * shared reference after each batch, which may still be null if no event in any batch had the
     * key so far.
     */
    private static class LastTimestampQueryListener extends EndTimestampQueryListener {
        private final AtomicReference<Double> lastTimestamp;

        LastTimestampQueryListener(String timestampKey, AtomicReference<Double> lastTimestamp) {
            super(timestampKey, null);
            this.lastTimestamp = lastTimestamp;
        }

        @Override
        protected void afterEvent() {
            lastTimestamp.set(timestamp());
        }
    }

    /**
     * Wraps one raw event map with its timestamp read once. Ordering is by timestamp and then by a
     * creation counter shared across all queries, so events with equal timestamps stay distinct in
     * sorted sets and keep their arrival order.
     */
    protected static class Event implements Comparable<Event> {
        private final Map<String, Object> event;
        private final double timestamp;
        private final long order;
        private static final AtomicLong nextOrder = new AtomicLong();

        Event(String timestampKey, Map<String, Object> event) {
            this.event = event;
            this.timestamp = timestamp(timestampKey, event);
            this.order = nextOrder.getAndIncrement();
        }

        public Map<String, Object> event() {
            return event;
        }

        public double timestamp() {
            return timestamp;
        }

        @Nullable
        String getString(String key) {
            Object value = event.get(key);
            return value instanceof String ? (String) value : null;
        }

        @Nullable
        public String mnemonic() {
            return getString("mnemonic");
        }

        @Nullable
        public String unit() {
            return getString("uom");
        }

        @Nullable
        public Object value() {
            return event.get("value");
        }

        @Nullable
        public Object extra() {
            return event.get("extra");
        }

        /**
         * A missing or non-numeric timestamp reads as zero. mergeLogData skips such events and
         * makeMessage rejects them.
         */
        static double timestamp(String timestampKey, Map<String, Object> event) {
            Object value = event.get(timestampKey);
            if (!(value instanceof Number)) return 0;
            return ((Number) value).doubleValue();
        }

        @Override
        public int compareTo(@NotNull TALVITROQuerier.Event o) {
            // Ties on timestamp fall back to creation order. Since the counter is unique, two
            // distinct events never compare as zero.
            int ret = Double.compare(this.timestamp, o.timestamp);
            return ret != 0 ? ret : Long.compare(this.order, o.order);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Event)) return false;
            Event o = (Event) obj;
            // Equality follows compareTo, so two events are equal only when both their timestamp
            // and their creation order match.
            return this.compareTo(o) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(timestamp, order);
        }
    }

}
