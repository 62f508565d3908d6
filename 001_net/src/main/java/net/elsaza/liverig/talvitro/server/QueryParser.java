/*
 * Reads a TALVITRO query document with a StAX pull loop and turns it into one Query record per
 * object, plus the document-level collection name, version and ApiVers. Element depth drives
 * everything. Level 1 is the collection root. Level 2 is each object element whose name plus 's'
 * equals the root name. Level 3 holds its fields, and level 4 the children of logCurveInfo or
 * logData. A single StringBuilder exists only while a captured element is open, and its text is
 * stored into the Query when that element ends. Callers call parse once, then read the accessors.
 */
package net.elsaza.liverig.talvitro.server;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.elsaza.liverig.util.XMLInputFactoryFactory;
import net.elsaza.liverig.util.XMLStreamReaderAutoCloseable;
import net.elsaza.liverig.talvitro.TALVITROException;
import net.elsaza.liverig.talvitro.objects.ApiVers;

/**
 * Parses one TALVITRO query document into a Query for each object element. An instance is
 * single-use: a second call to parse throws.
 */
public class QueryParser {
    /**
     * Local name of the root element, set at the first start tag; a non-null value also marks that
     * parse already ran.
     */
    private String collection;
    /**
     * Raw version attribute of the root, null when absent; it is resolved to an ApiVers each time
     * an object closes.
     */
    private String version;
    /**
     * ApiVers resolved when the last object closed; it stays null when the document holds no
     * matching object element.
     */
    private ApiVers apiVers;
    /**
     * Completed queries in document order; queries() returns this list itself, so callers see and
     * can change the live list.
     */
    private final List<Query> queries = new ArrayList<>();

    public String collection() {
        return collection;
    }

    public String version() {
        return version;
    }

    public ApiVers apiVers() {
        return apiVers;
    }

    public List<Query> queries() {
        return queries;
    }

    /**
     * Wraps the string in a reader, runs the event loop and closes the reader through
     * try-with-resources. The IllegalStateException from a repeated call is not caught here and
     * passes through unchanged.
     */
    public void parse(String xml) throws TALVITROException {
        try (XMLStreamReaderAutoCloseable reader =
                     XMLInputFactoryFactory.createXMLStreamReader(new StringReader(xml))) {
            parse(reader.get());
        } catch (XMLStreamException e) {
            // Any XML stream failure is reported as TALVITRO error -202.
            throw new TALVITROException((short) -202, e);
        }
    }

    private void parse(XMLStreamReader reader) throws XMLStreamException {
        // A non-null collection means an earlier call reached a root element, so a second call is
        // refused before any state changes.
        if (collection != null)
            throw new IllegalStateException();
        // level counts open elements. It rises on each start tag and falls only at the end of the
        // end-tag handler, so the checks there still see the depth of the element being closed.
        int level = 0;
        // query is the object open at level 2, null outside one. logCurveInfo is true inside that
        // block. mnemonic is the last mnemonic seen in it. data gathers logData rows.
        // stringBuilder buffers the text of the one element being captured.
        Query query = null;
        boolean logCurveInfo = false;
        String mnemonic = null;
        List<String> data = null;
        StringBuilder stringBuilder = null;
        while (reader.hasNext()) {
            reader.next();
            switch (reader.getEventType()) {
                case XMLStreamReader.START_ELEMENT:
                    level++;
                    String localName = reader.getLocalName();
                    // Every direct child of an object is recorded as requested, whatever its name,
                    // and every child of logCurveInfo as a requested curve field. This runs before
                    // the branches below, so the logCurveInfo element itself also lands in
                    // requested.
                    if (query != null) {
                        if (level == 3)
                            query.requested.add(localName);
                        else if (logCurveInfo && level == 4)
                            query.logCurveInfoRequested.add(localName);
                    }
                    // Root attributes are read with an empty namespace; version stays null if the
                    // attribute is missing.
                    if (level == 1) {
                        collection = localName;
                        version = reader.getAttributeValue("", "version");
                    } else if (level == 2 && (localName + 's').equals(collection)) {
                        query = new Query(localName,
                                reader.getAttributeValue("", "uidWell"),
                                reader.getAttributeValue("", "uidWellbore"),
                                reader.getAttributeValue("", "uid"));
                    }
                    else if (query != null && level == 3 && ("startIndex".equals(localName) || "endIndex".equals(localName) || "stepIncrement".equals(localName)
                            || "startDateTimeIndex".equals(localName) || "endDateTimeIndex".equals(localName) || "indexType".equals(localName)))
                        stringBuilder = new StringBuilder();
                    else if (query != null && level == 3 && "logCurveInfo".equals(localName))
                        logCurveInfo = true;
                    else if (logCurveInfo && level == 4 && ("mnemonic".equals(localName) || "unit".equals(localName) || "columnIndex".equals(localName)))
                        stringBuilder = new StringBuilder();
                    else if (query != null && level == 3 && "logData".equals(localName))
                        data = new ArrayList<>();
                    else if (data != null && level == 4 && ("mnemonicList".equals(localName) || "unitList".equals(localName) || "data".equals(localName)))
                        stringBuilder = new StringBuilder();
                    // Units are taken from the uom attribute here, because attributes can only be
                    // read while the reader sits on the start tag; a missing attribute stores
                    // null.
                    if (query != null && level == 3 && "startIndex".equals(localName))
                        query.startIndexUom = reader.getAttributeValue("", "uom");
                    if (query != null && level == 3 && "endIndex".equals(localName))
                        query.endIndexUom = reader.getAttributeValue("", "uom");
                    if (query != null && level == 3 && "stepIncrement".equals(localName))
                        query.stepIncrementUom = reader.getAttributeValue("", "uom");
                    break;
                case XMLStreamReader.CHARACTERS:
                case XMLStreamReader.CDATA:
                    // One element's text can arrive in several CHARACTERS or CDATA events, so each
                    // chunk is appended to the open buffer.
                    if (stringBuilder != null)
                        stringBuilder.append(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
                    break;
                case XMLStreamReader.ENTITY_REFERENCE:
                    // Entity reference events add their getText value to the open buffer as well.
                    if (stringBuilder != null)
                        stringBuilder.append(reader.getText());
                    break;
                case XMLStreamReader.END_ELEMENT:
                    // localName is reassigned because the variable declared in the START_ELEMENT
                    // case stays in scope across the whole switch.
                    localName = reader.getLocalName();
                    if (level == 2 && query != null) {
                        // The version is resolved again for every object, and the field keeps the
                        // last result.
                        apiVers = ApiVers.findByVersion(version);
                        query.setApiVers(apiVers);
                        queries.add(query);
                        // Clearing query ends the object, so a later level-2 element can start a
                        // new one and level-3 checks stop applying.
                        query = null;
                    }
                    else if (level == 3 && query != null && stringBuilder != null) {
                        if ("startIndex".equals(localName))
                            query.startIndex = stringBuilder.toString();
                        else if ("endIndex".equals(localName))
                            query.endIndex = stringBuilder.toString();
                        else if ("stepIncrement".equals(localName))
                            query.stepIncrement = stringBuilder.toString();
                        else if ("startDateTimeIndex".equals(localName))
                            query.startDateTimeIndex = stringBuilder.toString();
                        else if ("endDateTimeIndex".equals(localName))
                            query.endDateTimeIndex = stringBuilder.toString();
                        else if ("indexType".equals(localName))
                            query.indexType = stringBuilder.toString();
                        stringBuilder = null;
                    }
                    else if (level == 3 && query != null && logCurveInfo && "logCurveInfo".equals(localName)) {
                        // Forgetting the mnemonic stops a unit or columnIndex in the next block
                        // from attaching to the previous curve.
                        mnemonic = null;
                        logCurveInfo = false;
                    }
                    else if (level == 4 && query != null && logCurveInfo && stringBuilder != null) {
                        // unit and columnIndex are keyed by the mnemonic read earlier in the same
                        // block. For example, mnemonic DEPTH followed by unit m puts DEPTH -> m
                        // into units, while a unit that comes before its mnemonic is dropped. A
                        // repeated mnemonic overwrites its earlier value.
                        if ("mnemonic".equals(localName))
                            mnemonic = stringBuilder.toString();
                        else if (mnemonic != null && "unit".equals(localName)) {
                            // Both maps are created lazily and keep insertion order, so they stay
                            // null when no curve supplied that field.
                            if (query.units == null)
                                query.units = new LinkedHashMap<>();
                            query.units.put(mnemonic, stringBuilder.toString());
                        }
                        else if (mnemonic != null && "columnIndex".equals(localName)) {
                            if (query.columns == null)
                                query.columns = new LinkedHashMap<>();
                            query.columns.put(mnemonic, stringBuilder.toString());
                        }
                        stringBuilder = null;
                    }
                    else if (level == 3 && query != null && data != null && "logData".equals(localName)) {
                        query.data = data;
                        data = null;
                    }
                    else if (level == 4 && query != null && data != null && stringBuilder != null) {
                        // mnemonicList and unitList keep their last occurrence. Each data element
                        // appends one unsplit row string in document order.
                        if ("mnemonicList".equals(localName))
                            query.mnemonicList = stringBuilder.toString();
                        else if ("unitList".equals(localName))
                            query.unitList = stringBuilder.toString();
                        else if ("data".equals(localName))
                            data.add(stringBuilder.toString());
                        stringBuilder = null;
                    }
                    // The decrement comes last, after every check above has used the closing
                    // element's depth.
                    level--;
                    break;
            }
        }
        // Holds when every element was closed, and is checked only when assertions are enabled.
        assert level == 0 && query == null && !logCurveInfo && mnemonic == null && data == null && stringBuilder == null;
    }

    /**
     * One object element from a query: its identity attributes, the names of requested fields, the
     * index range and log payload as raw strings, and the document's ApiVers. Fields the document
     * omits stay null, while both requested sets start empty. parse never sets returnElements.
     */
    public static class Query {
        private final String object;
        private final String uidWell;
        private final String uidWellbore;
        private final String uid;
        /**
         * Both sets keep names only, so a field requested twice counts once.
         */
        private final Set<String> requested = new HashSet<>();
        private final Set<String> logCurveInfoRequested = new HashSet<>();
        private String indexType;
        private String startIndex;
        private String startIndexUom;
        private String endIndex;
        private String endIndexUom;
        private String stepIncrement;
        private String stepIncrementUom;
        private String startDateTimeIndex;
        private String endDateTimeIndex;
        private Map<String, String> units;
        private Map<String, String> columns;
        private String mnemonicList;
        private String unitList;
        private List<String> data;
        private ApiVers apiVers;
        private String returnElements;

        public Query(String object, String uidWell, String uidWellbore, String uid) {
            this.object = object;
            this.uidWell = uidWell;
            this.uidWellbore = uidWellbore;
            this.uid = uid;
        }

        public String getObject() {
            return object;
        }

        public String getUidWell() {
            return uidWell;
        }

        public String getUidWellbore() {
            return uidWellbore;
        }

        public String getUid() {
            return uid;
        }

        public Set<String> getRequested() {
            return requested;
        }

        public Set<String> getLogCurveInfoRequested() {
            return logCurveInfoRequested;
        }

        public String getStartIndex() {
            return startIndex;
        }

        public void setStartIndex(String startIndex) {
            this.startIndex = startIndex;
        }

        public String getStartIndexUom() {
            return startIndexUom;
        }

        public void setStartIndexUom(String startIndexUom) {
            this.startIndexUom = startIndexUom;
        }

        public String getEndIndex() {
            return endIndex;
        }

        public void setEndIndex(String endIndex) {
            this.endIndex = endIndex;
        }

        public String getEndIndexUom() {
            return endIndexUom;
        }

        public void setEndIndexUom(String endIndexUom) {
            this.endIndexUom = endIndexUom;
        }

        public String getStepIncrement() {
            return stepIncrement;
        }

        public void setStepIncrement(String stepIncrement) {
            this.stepIncrement = stepIncrement;
        }

        public String getStepIncrementUom() {
            return stepIncrementUom;
        }

        public void setStepIncrementUom(String stepIncrementUom) {
            this.stepIncrementUom = stepIncrementUom;
        }

        public String getStartDateTimeIndex() {
            return startDateTimeIndex;
        }

        public void setStartDateTimeIndex(String startDateTimeIndex) {
            this.startDateTimeIndex = startDateTimeIndex;
        }

        public String getEndDateTimeIndex() {
            return endDateTimeIndex;
        }

        public void setEndDateTimeIndex(String endDateTimeIndex) {
            this.endDateTimeIndex = endDateTimeIndex;
        }

        public Map<String, String> getUnits() {
            return units;
        }

        public void setUnits(Map<String, String> units) {
            this.units = units;
        }

        public Map<String, String> getColumns() {
            return columns;
        }

        public void setColumns(Map<String, String> columns) {
            this.columns = columns;
        }

        public String getMnemonicList() {
            return mnemonicList;
        }

        public void setMnemonicList(String mnemonicList) {
            this.mnemonicList = mnemonicList;
        }

        public String getUnitList() {
            return unitList;
        }

        public void setUnitList(String unitList) {
            this.unitList = unitList;
        }

        public List<String> getData() {
            return data;
        }

        public void setData(List<String> data) {
            this.data = data;
        }

        public String getIndexType() {
            return indexType;
        }

        public void setIndexType(String indexType) {
            this.indexType = indexType;
        }

        public ApiVers getApiVers() {
            return apiVers;
        }

        public void setApiVers(ApiVers apiVers) {
            this.apiVers = apiVers;
        }

        public String getReturnElements() {
            return returnElements;
        }

        public void setReturnElements(String returnElements) {
            this.returnElements = returnElements;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            Query query = (Query) o;
            return Objects.equals(object, query.object) &&
                    Objects.equals(uidWell, query.uidWell) &&
                    Objects.equals(uidWellbore, query.uidWellbore) &&
                    Objects.equals(uid, query.uid) &&
                    Objects.equals(requested, query.requested) &&
                    Objects.equals(logCurveInfoRequested, query.logCurveInfoRequested) &&
                    Objects.equals(indexType, query.indexType) &&
                    Objects.equals(startIndex, query.startIndex) &&
                    Objects.equals(startIndexUom, query.startIndexUom) &&
                    Objects.equals(endIndex, query.endIndex) &&
                    Objects.equals(endIndexUom, query.endIndexUom) &&
                    Objects.equals(stepIncrement, query.stepIncrement) &&
                    Objects.equals(stepIncrementUom, query.stepIncrementUom) &&
                    Objects.equals(startDateTimeIndex, query.startDateTimeIndex) &&
                    Objects.equals(endDateTimeIndex, query.endDateTimeIndex) &&
                    Objects.equals(units, query.units) &&
                    Objects.equals(columns, query.columns) &&
                    Objects.equals(mnemonicList, query.mnemonicList) &&
                    Objects.equals(unitList, query.unitList) &&
                    Objects.equals(data, query.data) &&
                    apiVers == query.apiVers &&
                    Objects.equals(returnElements, query.returnElements);
        }

        @Override
        public int hashCode() {
            return Objects.hash(object, uidWell, uidWellbore, uid, requested, logCurveInfoRequested, indexType, startIndex, startIndexUom, endIndex, endIndexUom, stepIncrement, stepIncrementUom, startDateTimeIndex, endDateTimeIndex, units, columns, mnemonicList, unitList, data, apiVers, returnElements);
        }
    }
}
