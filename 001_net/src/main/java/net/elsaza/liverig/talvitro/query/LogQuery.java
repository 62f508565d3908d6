/*
 * Defines the log query contract and the parser shared by the 1.x log queries, which turns parsed
 * log events into a LogData. The first event whose object is "log" builds the header from that
 * event's map, and later events are kept only when their well, wellbore and log ids match that
 * header. When the LogData was given a data list before parsing, each kept event also appends one
 * row keyed by curve mnemonic; with no list, only the header is filled.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.pipes.util.Escapes;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.AbstractLogHeader;
import net.elsaza.liverig.talvitro.objects.LogData;
import net.elsaza.liverig.talvitro.objects.LogDateTimeIndex;
import net.elsaza.liverig.talvitro.objects.LogHeader;
import net.elsaza.liverig.talvitro.objects.LogIndex;

/**
 * Query for a single TALVITRO log whose parse result carries the header and, when requested, one row
 * map per data event.
 */
public interface LogQuery extends RawDataQuery {

    @Override
    LogData parse(TALVITROResult result) throws ParseException;

    static class Parser extends AbstractParser {

        /**
         * Filled in place: whether getData() is non-null before parsing starts is the only switch
         * for row collection.
         */
        private final LogData result;

        public Parser(LogData result) {
            this.result = result;
        }

        /**
         * Flat fields are read by name, while startIndex, endIndex, stepIncrement and indexCurve
         * are read as nested maps whose value and uom entries feed the index objects.
         */
        static AbstractLogHeader getHeader(Map<String, Object> object) {
            LogHeader header = new LogHeader();

            header.setUidWell(getString(object, "uidWell"));
            header.setUidWellbore(getString(object, "uidWellbore"));
            header.setUid(getString(object, "uid"));

            header.setNameWell(getString(object, "nameWell"));
            header.setNameWellbore(getString(object, "nameWellbore"));
            header.setName(getString(object, "name"));

            header.setDataRowCount(getInteger(object, "dataRowCount"));
            header.setIndexType(getString(object, "indexType"));

            LogIndex index = new LogIndex();
            index.setStartIndex(getDouble(getMapOrValue(object, "startIndex"), "value"));
            index.setStartIndexUom(getString(getMapOrValue(object, "startIndex"), "uom"));
            index.setEndIndex(getDouble(getMapOrValue(object, "endIndex"), "value"));
            index.setEndIndexUom(getString(getMapOrValue(object, "endIndex"), "uom"));
            index.setStepIncrement(getDouble(getMapOrValue(object, "stepIncrement"), "value"));
            index.setStepIncrementUom(getString(getMapOrValue(object, "stepIncrement"), "uom"));
            header.setIndex(index);

            // The same stepIncrement value and unit go into both the numeric and the date-time
            // index, so either index form carries the step.
            LogDateTimeIndex dateTimeIndex = new LogDateTimeIndex();
            dateTimeIndex.setStepIncrement(getDouble(getMapOrValue(object, "stepIncrement"), "value"));
            dateTimeIndex.setStepIncrementUom(getString(getMapOrValue(object, "stepIncrement"), "uom"));
            dateTimeIndex.setStartDateTimeIndex(getString(object, "startDateTimeIndex"));
            dateTimeIndex.setEndDateTimeIndex(getString(object, "endDateTimeIndex"));
            header.setDateTimeIndex(dateTimeIndex);

            header.setIndexCurve(getString(getMapOrValue(object, "indexCurve"), "value"));
            header.setNullValue(getString(object, "nullValue"));
            // Entries of logCurveInfos that are not maps are dropped; e.g. a list of two maps and
            // one string yields two curves.
            List<?> list = getListOrEmpty(object, "logCurveInfos");
            List<Map<?, ?>> logCurveInfo = new ArrayList<>(list.size());
            for (Object entry : list) {
                if (entry instanceof Map)
                    logCurveInfo.add((Map) entry);
            }
            header.setLogCurveInfos(logCurveInfo);
            return header;
        }

        @Override
        protected void event(Map<String, Object> object, Map<String, Object> data) {
            if (!"log".equals(object.get("object"))) return;
            LogHeader header = (LogHeader) result.getHeader();
            if (header == null) {
                header = (LogHeader) getHeader(object);
                result.setHeader(header);
            } else {
                // Objects.equals treats two null ids as equal, so a log without a uid still
                // matches its own earlier header.
                if (!Objects.equals(header.getUidWell(), getString(object, "uidWell")))
                    return;
                if (!Objects.equals(header.getUidWellbore(), getString(object, "uidWellbore")))
                    return;
                if (!Objects.equals(header.getUid(), getString(object, "uid")))
                    return;
            }

            List<Map<String, Object>> logData = result.getData();
            if (logData != null) {
                // Mnemonics are rebuilt from the header on every event, and curves with a null or
                // empty mnemonic get no column.
                List<String> mnemonics = new ArrayList<>(header.getLogCurveInfos().size());
                for (Map<?, ?> curve : header.getLogCurveInfos()) {
                    String mnemonic = getStringOrValue(curve, "mnemonic");
                    if (!Strings.isNullOrEmpty(mnemonic))
                        mnemonics.add(mnemonic);
                }

                Map<String, Object> map = new LinkedHashMap<>(mnemonics.size());
                for (String mnemonic : mnemonics) {
                    // The event's data map is searched under the escaped form of the mnemonic, but
                    // the row keeps the plain mnemonic as its key, in curve order.
                    map.put(mnemonic, getMapOrValue(data, Escapes.safeIdentifier(mnemonic)).get("value"));
                }

                logData.add(map);
            }
        }

    }
}
