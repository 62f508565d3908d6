/*
 * Parses a wellbore geometry object, sending each wbGeometrySection to its own
 * WellboreGeometrySectionParser. That section's buffer is kept as one placeholder entry instead of
 * being written inline. Sections are marked repeated and hidden, and every other child goes
 * through the base parser.
 */
package net.elsaza.liverig.parser.talvitro;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.Parser;

class WellboreGeometryObjectParser extends ObjectParser {
    /**
     * One buffer per section, in document order; empty when the object has none.
     */
    private final List<EventBuffer> placeholderContents = new ArrayList<EventBuffer>();

    WellboreGeometryObjectParser(Parser parser,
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
        if ("wbGeometrySection".equals(childName))
            return true;
        return super.isRepeatedElement(childName);
    }

    @Override
    protected boolean isHiddenElement(String childName) {
        if ("wbGeometrySection".equals(childName))
            return true;
        return super.isHiddenElement(childName);
    }

    @Override
    protected FragmentParser childParser(String childName) {
        if ("wbGeometrySection".equals(childName))
            return new WellboreGeometrySectionParser(parser);
        return super.childParser(childName);
    }

    @Override
    protected void extractChildParserData(String childName, FragmentParser parser) {
        if ("wbGeometrySection".equals(childName)) {
            // The cast holds because childParser returns a WellboreGeometrySectionParser for this
            // name, and the buffer is complete once the section has finished.
            placeholderContents.add(((WellboreGeometrySectionParser) parser).getEventBuffer());
        }
        super.extractChildParserData(childName, parser);
    }
}
