/*
 * Parses a trajectory object and takes each trajectoryStation out of the normal output, keeping
 * the station's own event buffer as one placeholder entry. Stations are marked repeated and hidden
 * and are parsed by TrajectoryStationParser. Each station's buffer is appended in document order
 * when that station finishes. All other children go through the base parser.
 */
package net.elsaza.liverig.parser.talvitro;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.Parser;

class TrajectoryObjectParser extends ObjectParser {
    /**
     * One buffer per station, in document order; empty when there are none.
     */
    private final List<EventBuffer> placeholderContents = new ArrayList<EventBuffer>();

    TrajectoryObjectParser(Parser parser,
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
        if ("trajectoryStation".equals(childName))
            return true;
        return super.isRepeatedElement(childName);
    }

    @Override
    protected boolean isHiddenElement(String childName) {
        if ("trajectoryStation".equals(childName))
            return true;
        return super.isHiddenElement(childName);
    }

    @Override
    protected FragmentParser childParser(String childName) {
        if ("trajectoryStation".equals(childName))
            return new TrajectoryStationParser(parser);
        return super.childParser(childName);
    }

    @Override
    protected void extractChildParserData(String childName, FragmentParser parser) {
        // The cast holds because childParser creates a TrajectoryStationParser for this name.
        if ("trajectoryStation".equals(childName))
            placeholderContents.add(((TrajectoryStationParser) parser).getEventBuffer());
        super.extractChildParserData(childName, parser);
    }
}
