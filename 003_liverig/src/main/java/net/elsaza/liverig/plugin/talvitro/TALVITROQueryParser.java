/*
 * Parses TALVITRO query text and exposes each query through TALVITROQuery. TALVITROQuery adds
 * depth unit conversion, date-time parsing to epoch milliseconds and a failIfNoData flag on top of
 * QueryParser.Query. parseQuery feeds text to the wrapped QueryParser, and collection, apiVers and
 * queries read straight from that parser; the wrapper holds no parse state of its own. A
 * TALVITROQuery can also be built by hand from uids, a time range and options.
 */
package net.elsaza.liverig.plugin.talvitro;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

import net.elsaza.liverig.plugin.guava.base.Strings;
import net.elsaza.liverig.units.UnitConverter;
import net.elsaza.liverig.talvitro.TALVITROException;
import net.elsaza.liverig.talvitro.objects.ApiVers;
import net.elsaza.liverig.talvitro.server.QueryParser;

import org.jetbrains.annotations.Nullable;

/**
 * Thin wrapper over QueryParser. queries() wraps each parsed query in a fresh TALVITROQuery, so any
 * failIfNoData flag set on those objects is not kept between calls.
 */
class TALVITROQueryParser {
    /**
     * All parse state lives in this parser; the no-argument constructor creates a new QueryParser.
     */
    private final QueryParser parser;

    TALVITROQueryParser() {
        this(new QueryParser());
    }
    TALVITROQueryParser(QueryParser parser) {
        this.parser = parser;
    }

    public String collection() {
        return parser.collection();
    }

    public ApiVers apiVers() {
        return parser.apiVers();
    }

    /**
     * Builds a new list on every call, with one wrapper per parsed query in the parser's order.
     */
    public List<TALVITROQuery> queries() {
        return parser.queries().stream()
                .map(TALVITROQuery::new)
                .collect(Collectors.toList());
    }

    public void parseQuery(String data) throws TALVITROException {
        parser.parse(data);
    }

    static class TALVITROQuery {
        /**
         * Holds the query fields; every getter except the depth, timestamp and flag helpers reads
         * straight from it.
         */
        private final QueryParser.Query query;
        /**
         * Not part of the parsed query. It defaults to false and is counted in equals and
         * hashCode.
         */
        private boolean failIfNoData;

        public TALVITROQuery(QueryParser.Query query) {
            this.query = query;
        }

        public TALVITROQuery(String object, String uidWell, String uidWellbore, String uid) {
            query = new QueryParser.Query(object, uidWell, uidWellbore, uid);
        }

        public TALVITROQuery(String object, String uidWell, String uidWellbore, String uid,
                           String startDateTimeIndex, String endDateTimeIndex) {
            // Chains to the four-argument constructor, so the wrapped query exists before the
            // range setters run.
            this(object, uidWell, uidWellbore, uid);
            query.setStartDateTimeIndex(startDateTimeIndex);
            query.setEndDateTimeIndex(endDateTimeIndex);
        }

        public TALVITROQuery(String object, String uidWell, String uidWellbore, String uid,
                           String startDateTimeIndex, String endDateTimeIndex,
                           String indexType,
                           boolean hasLogData,
                           String apiVersion,
                           String returnElements) {
            this(object, uidWell, uidWellbore, uid, startDateTimeIndex, endDateTimeIndex);
            // hasLogData is encoded by whether the data list is null: an empty list means true and
            // null means false, which is what hasLogData() reads back.
            query.setData(hasLogData ? Collections.emptyList() : null);
            query.setApiVers(ApiVers.findByVersion(apiVersion));
            query.setReturnElements(returnElements);
            query.setIndexType(indexType);
        }

        public String getObject() {
            return query.getObject();
        }

        public String getUidWell() {
            return query.getUidWell();
        }

        public String getUidWellbore() {
            return query.getUidWellbore();
        }

        public String getUid() {
            return query.getUid();
        }

        public String getIndexType() {
            return query.getIndexType();
        }

        public String getStartIndex() {
            return query.getStartIndex();
        }

        public String getStartIndexUom() {
            return query.getStartIndexUom();
        }

        public String getEndIndex() {
            return query.getEndIndex();
        }

        public String getEndIndexUom() {
            return query.getEndIndexUom();
        }

        public Set<String> getRequested() {
            return query.getRequested();
        }

        /**
         * Returns null when the start index or its unit is null or empty. Otherwise it parses the
         * value and converts it, so a start index "1000" in "ft" requested in "m" becomes
         * UnitConverter.convert(1000.0, "ft", "m"). A non-numeric index makes Double.valueOf throw
         * NumberFormatException.
         */
        @Nullable
        public Double getStartDepth(String unit) {
            String value = getStartIndex();
            String uom = getStartIndexUom();
            if (Strings.isNullOrEmpty(value) || Strings.isNullOrEmpty(uom))
                return null;
            return UnitConverter.convert(Double.valueOf(value), uom, unit);
        }

        @Nullable
        public Double getEndDepth(String unit) {
            String value = getEndIndex();
            String uom = getEndIndexUom();
            if (Strings.isNullOrEmpty(value) || Strings.isNullOrEmpty(uom))
                return null;
            return UnitConverter.convert(Double.valueOf(value), uom, unit);
        }

        public String getStartDateTimeIndex() {
            return query.getStartDateTimeIndex();
        }

        /**
         * A query without a start date-time gives null here rather than an error.
         */
        public Long getStartDateTimeTimestamp() throws TALVITROException {
            return parseDateTime(getStartDateTimeIndex());
        }

        public String getEndDateTimeIndex() {
            return query.getEndDateTimeIndex();
        }

        public Long getEndDateTimeTimestamp() throws TALVITROException {
            return parseDateTime(getEndDateTimeIndex());
        }

        public boolean hasLogData() {
            // True for any non-null data list, including the empty list set by the ten-argument
            // constructor.
            return query.getData() != null;
        }

        public boolean shouldFailIfNoData() {
            return failIfNoData;
        }

        public void setFailIfNoData(boolean failIfNoData) {
            this.failIfNoData = failIfNoData;
        }

        public ApiVers getApiVers() {
            return query.getApiVers();
        }

        public String getReturnElements() {
            return query.getReturnElements();
        }

        /**
         * Parses an xsd:dateTime into epoch milliseconds, returning null for null or empty input.
         * Malformed text is reported as TALVITRO error -202 instead of IllegalArgumentException.
         */
        private static Long parseDateTime(String string) throws TALVITROException {
            if (Strings.isNullOrEmpty(string))
                return null;
            try {
                // DatatypeConverter returns a Calendar and its millisecond value is taken, so
                // "1970-01-01T00:00:01Z" yields 1000.
                return DatatypeConverter.parseDateTime(string).getTimeInMillis();
            } catch (IllegalArgumentException e) {
                throw new TALVITROException((short) -202, e);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Compares classes with getClass rather than instanceof, so a subclass instance never
            // equals a TALVITROQuery.
            if (o == null || getClass() != o.getClass()) return false;
            TALVITROQuery that = (TALVITROQuery) o;
            // Two wrappers of the same query are unequal if only one of them has failIfNoData set.
            return failIfNoData == that.failIfNoData &&
                    Objects.equals(query, that.query);
        }

        @Override
        public int hashCode() {
            return Objects.hash(query, failIfNoData);
        }
    }

}
