/*
 * Parses a mud log object and pulls each geologyInterval out of the normal output, keeping that
 * interval's own event buffer as one placeholder entry. Intervals are marked repeated and hidden
 * and get a GeologyIntervalParser. Each interval's buffer is appended in document order once that
 * child finishes. parameter and relatedLog are only marked repeated and keep the base parser.
 */
package net.elsaza.liverig.parser.talvitro;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.Parser;

class MudLogObjectParser extends ObjectParser {
    /**
     * One buffer per geologyInterval, in the order they occur; empty when the log has none.
     */
    private final List<EventBuffer> placeholderContents = new ArrayList<EventBuffer>();

    MudLogObjectParser(Parser parser,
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
        if ("geologyInterval".equals(childName) ||
            "parameter".equals(childName) ||
            "relatedLog".equals(childName))
            return true;
        return super.isRepeatedElement(childName);
    }

    @Override
    protected boolean isHiddenElement(String childName) {
        if ("geologyInterval".equals(childName))
            return true;
        return super.isHiddenElement(childName);
    }

    @Override
    protected FragmentParser childParser(String childName) {
        if ("geologyInterval".equals(childName))
            return new GeologyIntervalParser(parser);
        return super.childParser(childName);
    }

    @Override
    protected void extractChildParserData(String childName, FragmentParser parser) {
        // The cast holds because childParser returns a GeologyIntervalParser for this name.
        if ("geologyInterval".equals(childName))
            placeholderContents.add(((GeologyIntervalParser) parser).getEventBuffer());
        super.extractChildParserData(childName, parser);
    }
}
