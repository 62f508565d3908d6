/*
 * Runs a 2.0 log query and parses the reply into a LogData whose header lists channel sets, each
 * with its index definitions and channels, instead of curve infos. parse hands the shared parser a
 * depth or date-time mode chosen from the type of the requested range. Parser.getHeader also
 * derives a numeric or date-time index and the index type from the StartIndex and EndIndex maps.
 * Events for other logs are skipped by comparing ids with the first header, and each kept event
 * appends a row keyed by channel mnemonic when a data list was created.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.Channel;
import net.elsaza.liverig.talvitro.objects.ChannelSet;
import net.elsaza.liverig.talvitro.objects.ChannelSetIndex;
import net.elsaza.liverig.talvitro.objects.LogData;
import net.elsaza.liverig.talvitro.objects.LogDateTimeIndex;
import net.elsaza.liverig.talvitro.objects.LogDepthIndex;
import net.elsaza.liverig.talvitro.objects.LogHeader20;
import net.elsaza.liverig.talvitro.objects.LogIndex;
import net.elsaza.liverig.talvitro.objects.LogRange;

/**
 * TALVITRO 2.0 log query, reading channel sets in place of logCurveInfos.
 */
class LogQuery20 extends AbstractLogQuery20 implements LogQuery {

    private final boolean raw;
    private final boolean logData;

    LogQuery20(String uidWell, String uidWellbore, String uid, LogRange range, boolean logData, boolean raw) {
        super(uidWell, uidWellbore, uid, range);
        this.logData = logData;
        this.raw = raw;
    }

    @Override
    public LogData parse(TALVITROResult result) throws ParseException {
        String xml = result.getXml();
        LogData log = new LogData();
        if (logData)
            log.setData(new ArrayList<>());
        // A range of type LogDepthIndex selects depth parsing; any other range, null included,
        // selects date time.
        parse(xml, new Parser(log), range instanceof LogDepthIndex ? "depth" : "date time");
        if (raw) log.setRaw(xml);
        log.setRawResult(result.getResult());
        return log;
    }

    static class Parser extends AbstractParser {

        /**
         * Filled in place; a non-null data list set before parsing switches row collection on.
         */
        private final LogData result;

        public Parser(LogData result) {
            this.result = result;
        }

        @SuppressWarnings("unchecked")
        static LogHeader20 getHeader(Map<String, Object> object) {
            LogHeader20 header = new LogHeader20();

            header.setUidWell(getString(object, "uidWell"));
            header.setUidWellbore(getString(getMapOrValue(object, "Wellbore"), "Uuid"));
            header.setUid(getString(object, "uuid"));

            header.setNameWell(getString(object, "nameWell"));
            header.setNameWellbore(getString(getMapOrValue(object, "Wellbore"), "Title"));
            header.setName(getString(getMapOrValue(object, "Citation"), "Title"));

            // Each ChannelSets value is cast to a list and each element to a map, so a value of
            // another shape throws ClassCastException; an event without ChannelSets yields an
            // empty list.
            List<ChannelSet> channelSets = object.entrySet().stream()
                    .filter(entry -> entry.getKey().equals("ChannelSets"))
                    .map(Map.Entry::getValue)
                    .map(List.class::cast)
                    .flatMap(x -> x.stream())
                    .map(o -> {
                        Map<?, ?> channelSetMap = (Map<?, ?>) o;
                        // Each Index entry becomes one ChannelSetIndex of mnemonic, unit, index
                        // type and direction; the Index value is cast to a single map, not read as
                        // a list.
                        List<ChannelSetIndex> indexes = channelSetMap.entrySet().stream()
                                .filter(entry -> entry.getKey().equals("Index"))
                                .map(Map.Entry::getValue)
                                .map(y -> {
                                    Map<?, ?> indexMap = (Map<?, ?>) y;
                                    return new ChannelSetIndex(
                                            getString(indexMap, "Mnemonic"),
                                            getString(indexMap, "Uom"),
                                            getString(indexMap, "IndexType"),
                                            getString(indexMap, "Direction")
                                    );
                                })
                                .collect(Collectors.toList());

                        // Channels, unlike Index, is read as a list, and each element becomes a
                        // Channel from its uuid, Uom and Mnemonic entries.
                        List<Channel> channels = channelSetMap.entrySet().stream()
                                .filter(entry -> entry.getKey().equals("Channels"))
                                .map(Map.Entry::getValue)
                                .map(List.class::cast)
                                .flatMap(x -> x.stream())
                                .map(y -> {
                                    Map<?, ?> channelMap = (Map<?, ?>) y;
                                    return new Channel(getString(channelMap, "uuid"),
                                            getString(channelMap, "Uom"),
                                            getString(channelMap, "Mnemonic"));
                                })
                                .collect(Collectors.toList());

                        return new ChannelSet(getString(channelSetMap, "uuid"),
                                indexes, channels);

                    }).collect(Collectors.toList());

            header.setChannelSets(channelSets);

            Map<?, ?> startIndex = getMapOrValue(object, "StartIndex");
            Map<?, ?> endIndex = getMapOrValue(object, "EndIndex");

            LogIndex logIndex = null;
            LogDateTimeIndex logDateTimeIndex = null;
            // Only the first index found across the channel sets, in order, supplies the depth
            // unit and index type.
            ChannelSetIndex channelSetIndex = header.getChannelSets().stream()
                    .flatMap(channelSet -> channelSet.getIndexes().stream())
                    .findFirst().orElse(null);

            // A DepthIndexValue fills a LogDepthIndex and a TimeIndexValue fills a
            // LogDateTimeIndex; any other type changes nothing. E.g. Depth 1200 with a first
            // channel index of unit m and type measured depth gives startIndex 1200, uom m and
            // index type measured depth.
            if (!startIndex.isEmpty()) {
                String type = getString(startIndex, "type");
                if ("DepthIndexValue".equals(type)) {
                    Double value = getDouble(startIndex, "Depth");
                    logIndex = logIndex == null ? new LogDepthIndex() : logIndex;
                    logIndex.setStartIndex(value);
                    logIndex.setStartIndexUom(channelSetIndex != null ? channelSetIndex.getUom() : null);
                    // With no channel-set index the type falls back to measured depth and the unit
                    // stays null.
                    header.setIndexType(channelSetIndex != null ? channelSetIndex.getIndexType() : "measured depth");
                } else if ("TimeIndexValue".equals(type)) {
                    String value = getString(startIndex, "Time");
                    logDateTimeIndex = logDateTimeIndex == null ? new LogDateTimeIndex() : logDateTimeIndex;
                    logDateTimeIndex.setStartDateTimeIndex(value);
                    header.setIndexType("date time");
                }
            }

            // EndIndex reuses whichever index object StartIndex created, so start and end land in
            // one object; if their types differ, both indexes are set and the index type follows
            // the end.
            if (!endIndex.isEmpty()) {
                String type = getString(endIndex, "type");
                if ("DepthIndexValue".equals(type)) {
                    Double value = getDouble(endIndex, "Depth");
                    logIndex = logIndex == null ? new LogDepthIndex() : logIndex;
                    logIndex.setEndIndex(value);
                    logIndex.setEndIndexUom(channelSetIndex != null ? channelSetIndex.getUom() : null);
                    header.setIndexType(channelSetIndex != null ? channelSetIndex.getIndexType() : "measured depth");
                } else if ("TimeIndexValue".equals(type)) {
                    String value = getString(endIndex, "Time");
                    logDateTimeIndex = logDateTimeIndex == null ? new LogDateTimeIndex() : logDateTimeIndex;
                    logDateTimeIndex.setEndDateTimeIndex(value);
                    header.setIndexType("date time");
                }
            }

            // Either index may be null, both of them when StartIndex and EndIndex are empty, in
            // which case the index type is left unset.
            header.setIndex(logIndex);
            header.setDateTimeIndex(logDateTimeIndex);

            return header;
        }

        @Override
        protected void event(Map<String, Object> object, Map<String, Object> data) {
            // Only events whose object is exactly "Log", capitalised, are read here.
            if (!"Log".equals(object.get("object"))) return;
            LogHeader20 header = (LogHeader20) result.getHeader();
            if (header == null) {
                header = getHeader(object);
                result.setHeader(header);
            } else {
                // Later events are compared by well, wellbore and log ids read from the event
                // map the same way as the header.
                if (!Objects.equals(header.getUidWell(), getString(object, "uidWell")))
                    return;
                if (!Objects.equals(header.getUidWellbore(), getString(getMapOrValue(object, "Wellbore"), "Uuid")))
                    return;
                if (!Objects.equals(header.getUid(), getString(object, "uuid")))
                    return;
            }

            List<Map<String, Object>> logData = result.getData();
            if (logData != null) {
                // Columns are the non-empty channel mnemonics of all channel sets in set order,
                // recomputed on every event.
                List<String> mnemonics = header.getChannelSets().stream()
                        .flatMap(channelSet -> channelSet.channels().stream())
                        .filter(channel -> !Strings.isNullOrEmpty(channel.getMnemonic()))
                        .map(channel -> channel.getMnemonic())
                        .collect(Collectors.toList());

                Map<String, Object> map = new LinkedHashMap<>(mnemonics.size());
                for (String mnemonic : mnemonics) {
                    // Unlike the 1.x parser, the data map is searched with the mnemonic as it
                    // stands, without escaping.
                    map.put(mnemonic, getMapOrValue(data, mnemonic).get("value"));
                }

                logData.add(map);
            }
        }

    }
}
