/*
 * Wraps a QueryParser and re-presents its parsed queries as TALVITROQuery objects, so callers
 * never handle QueryParser.Query directly. parseQuery fills the wrapped parser, and collection,
 * apiVers and queries then read from it. Each TALVITROQuery forwards its plain getters to the
 * wrapped query. It adds conversions on top: depths in a requested unit, date-time indexes as
 * epoch milliseconds, and whether log data was asked for. It also carries a failIfNoData flag that
 * lives only on the wrapper.
 */
package net.elsaza.liverig.plugin.talvitro;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

import net.elsaza.liverig.units.UnitConverter;
import net.elsaza.liverig.talvitro.TALVITROException;
import net.elsaza.liverig.talvitro.objects.ApiVers;
import net.elsaza.liverig.talvitro.server.QueryParser;

import org.jetbrains.annotations.Nullable;

/**
 * Wraps a QueryParser so callers see parsed queries as TALVITROQuery objects; collection, apiVers
 * and queries reflect the last parseQuery call.
 */
class TALVITROQueryParser {

    /**
     * Holds all parse state, so the results of one parseQuery call stay visible until the next
     * call replaces them.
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

    public List<TALVITROQuery> queries() {
        // Builds new wrappers on every call, so a failIfNoData flag set on one returned query is
        // not seen in a later call's list, where each flag starts false.
        return parser.queries().stream().map(TALVITROQuery::new).collect(Collectors.toList());
    }

    public void parseQuery(String data) throws TALVITROException {
        // Parse errors are not caught here and reach the caller as TALVITROException.
        parser.parse(data);
    }

    static class TALVITROQuery {

        private final QueryParser.Query query;
        /**
         * Kept beside the query rather than in it, defaults to false, and takes part in equals and
         * hashCode.
         */
        private boolean failIfNoData;

        /**
         * Keeps a reference to the given query, so changes made through either object are seen by
         * both.
         */
        public TALVITROQuery(QueryParser.Query query) {
            this.query = query;
        }

        public TALVITROQuery(String object, String uidWell, String uidWellbore, String uid) {
            this.query = new QueryParser.Query(object, uidWell, uidWellbore, uid);
        }

        public TALVITROQuery(String object, String uidWell, String uidWellbore, String uid, String startDateTimeIndex, String endDateTimeIndex) {
            // Builds the query through the four-identifier constructor first, then sets the
            // date-time bounds on it.
            this(object, uidWell, uidWellbore, uid);
            query.setStartDateTimeIndex(startDateTimeIndex);
            query.setEndDateTimeIndex(endDateTimeIndex);
        }

        public TALVITROQuery(String object, String uidWell, String uidWellbore, String uid, String startDateTimeIndex, String endDateTimeIndex, String indexType, boolean hasLogData, String apiVersion, String returnElements) {
            this(object, uidWell, uidWellbore, uid, startDateTimeIndex, endDateTimeIndex);
            // The log-data flag is stored as whether a data list is present (empty list for true,
            // null for false), which is exactly what hasLogData tests.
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

        @Nullable
        public Double getStartDepth(String unit) {
            // Returns null unless both the index value and its unit are non-empty; e.g. value
            // "1500" with unit "ft" becomes UnitConverter.convert(1500.0, "ft", unit), and a
            // non-numeric value makes Double.valueOf throw NumberFormatException.
            String value = getStartIndex();
            String uom = getStartIndexUom();
            if (Strings.isNullOrEmpty(value) || Strings.isNullOrEmpty(uom)) {
                return null;
            }
            return UnitConverter.convert(Double.valueOf(value), uom, unit);
        }

        @Nullable
        public Double getEndDepth(String unit) {
            // Same rules as getStartDepth, applied to the end index and its unit.
            String value = getEndIndex();
            String uom = getEndIndexUom();
            if (Strings.isNullOrEmpty(value) || Strings.isNullOrEmpty(uom)) {
                return null;
            }
            return UnitConverter.convert(Double.valueOf(value), uom, unit);
        }

        public String getStartDateTimeIndex() {
            return query.getStartDateTimeIndex();
        }

        public Long getStartDateTimeTimestamp() throws TALVITROException {
            // Null when the query has no start date-time index; a malformed one throws as
            // described at parseDateTime.
            return parseDateTime(getStartDateTimeIndex());
        }

        public String getEndDateTimeIndex() {
            return query.getEndDateTimeIndex();
        }

        public Long getEndDateTimeTimestamp() throws TALVITROException {
            return parseDateTime(getEndDateTimeIndex());
        }

        public boolean hasLogData() {
            // True for any non-null data list, including an empty one.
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
         * Returns epoch milliseconds from an xsd:dateTime string, or null for null or empty input.
         * A malformed string becomes TALVITROException -202 with the parse error attached as its
         * cause.
         */
        private static Long parseDateTime(String string) throws TALVITROException {
            if (Strings.isNullOrEmpty(string)) {
                return null;
            }
            try {
                return DatatypeConverter.parseDateTime(string).getTimeInMillis();
            } catch (IllegalArgumentException e) {
                throw new TALVITROException((short) -202, e);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TALVITROQuery that = (TALVITROQuery) o;
            // Two wrappers around equal queries are unequal if only one of them is set to fail
            // when there is no data; hashCode uses the same two fields.
            return failIfNoData == that.failIfNoData &&
                    Objects.equals(query, that.query);
        }

        @Override
        public int hashCode() {
            return Objects.hash(query, failIfNoData);
        }
    }
}
