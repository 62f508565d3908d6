/*
 * Reads a log object's header and curve metadata, then converts its logData element into a list of
 * event buffers that the caller fetches through placeholderContents. The hook overrides tell the
 * base parser which children repeat, which are flattened, renamed, hidden or read directly.
 * extractChildParserData captures indexCurve, nullValue and each logCurveInfo as each child
 * finishes. Those values reach the LogDataParser only when logData's parser is created, so header
 * elements must come before logData to affect the rows.
 */
package net.elsaza.liverig.parser.talvitro;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.Parser;

/**
 * Parses a TALVITRO log, collecting curve metadata so the logData element can be turned into one
 * event buffer per row, returned as placeholder contents.
 */
class LogObjectParser extends ObjectParser {
    /**
     * Curve metadata keyed by mnemonic; a later logCurveInfo with the same mnemonic replaces the
     * earlier entry.
     */
    private final Map<String, LogCurveInfo> logCurveInfos = new HashMap<String, LogCurveInfo>();
    private String indexCurveMnemonic;
    private String nullValue;
    /**
     * Stays the empty list when the log has no logData element.
     */
    private List<EventBuffer> placeholderContents = Collections.emptyList();

    LogObjectParser(Parser parser,
                    String object, String version,
                    List<String> otherNames, List<EventBuffer> others) {
        super(parser, object, version, otherNames, others);
    }

    @Override
    public boolean hasPlaceholder() {
        return true;
    }

    @Override
    public List<EventBuffer> placeholderContents() {
        return placeholderContents;
    }

    @Override
    protected boolean isRepeatedElement(String childName) {
        if ("logCurveInfo".equals(childName) || "logParam".equals(childName))
            return true;
        return super.isRepeatedElement(childName);
    }

    @Override
    protected boolean isDirectElement(String childName) {
        if ("logData".equals(childName))
            return true;
        return super.isDirectElement(childName);
    }

    @Override
    protected boolean isFlattenedElement(String childName) {
        if ("logHeader".equals(childName))
            return true;
        return super.isFlattenedElement(childName);
    }

    @Override
    protected boolean isHiddenElement(String childName) {
        // && binds tighter than ||, so logCurveInfo is hidden only outside verbose mode, while
        // logData is hidden in every mode.
        if ("logCurveInfo".equals(childName) && !parser.isVerbose() || "logData".equals(childName))
            return true;
        return super.isHiddenElement(childName);
    }

    @Override
    protected String childElementName(String childName) {
        // logHeaderParam children are emitted under the name logParam, which is also marked
        // repeated, so both kinds land in one repeated group.
        if ("logHeaderParam".equals(childName))
            return "logParam";
        return super.childElementName(childName);
    }

    @Override
    protected FragmentParser childParser(String childName) {
        if ("logCurveInfo".equals(childName))
            return new LogCurveInfoParser(parser);
        // indexCurveMnemonic and nullValue are read at this moment; an indexCurve or nullValue
        // that appears after logData does not reach the data parser.
        if ("logData".equals(childName))
            return new LogDataParser(parser, indexCurveMnemonic, nullValue, logCurveInfos);
        // Every other child here gets a plain GenericElementParser instead of whatever the base
        // class would choose.
        return new GenericElementParser(parser);
    }

    @Override
    protected void extractChildParserData(String childName, FragmentParser parser) {
        if ("indexCurve".equals(childName)) {
            indexCurveMnemonic = ((GenericElementParser) parser).getValue();
        } else if ("nullValue".equals(childName)) {
            nullValue = ((GenericElementParser) parser).getValue();
        } else if ("logCurveInfo".equals(childName)) {
            LogCurveInfo logCurveInfo = ((LogCurveInfoParser) parser).getLogCurveInfo();
            logCurveInfos.put(logCurveInfo.mnemonic, logCurveInfo);
        } else if ("logData".equals(childName)) {
            // Replaces any earlier result, so only the rows of the last logData element are kept.
            placeholderContents = ((LogDataParser) parser).getData();
        }
        super.extractChildParserData(childName, parser);
    }
}
