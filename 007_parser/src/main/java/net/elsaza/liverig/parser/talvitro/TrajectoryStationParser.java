/*
 * Parses one trajectory station into its own event buffer instead of the output it is given, so
 * the owning object can collect it. The location child is marked repeated. The text of dTimStn is
 * remembered so that endObject can write it as a timestamp at the end of the station.
 */
package net.elsaza.liverig.parser.talvitro;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.EventBuilder;
import net.elsaza.liverig.parser.EventDiscarder;
import net.elsaza.liverig.parser.Parser;

class TrajectoryStationParser extends GenericElementParser {
    /**
     * Receives every event for this station; the owner reads it after parsing.
     */
    private final EventBuffer eventBuffer = new EventBuffer();
    private String dTimStn;

    public TrajectoryStationParser(Parser parser) {
        super(parser);
    }

    EventBuffer getEventBuffer() {
        return eventBuffer;
    }

    @Override
    protected boolean isRepeatedElement(String childName) {
        if ("location".equals(childName)) {
            return true;
        }
        return super.isRepeatedElement(childName);
    }

    @Override
    protected void extractChildParserData(String childName, FragmentParser parser) {
        if ("dTimStn".equals(childName)) {
            dTimStn = ((GenericElementParser) parser).getValue();
        }
        super.extractChildParserData(childName, parser);
    }

    /**
     * Left empty, so nothing is written when the station starts.
     */
    @Override
    protected void beginObject(EventBuilder output) throws IOException {}

    /**
     * Writes only the timestamp and skips the base class's end handling; dTimStn must appear
     * before the station ends for it to be written.
     */
    @Override
    protected void endObject(EventBuilder output, String value) throws IOException {
        timestampElement(output, dTimStn);
    }

    @Override
    public void parse(XMLStreamReader reader, EventBuilder output) throws XMLStreamException, IOException {
        // The assert expects the caller to pass a discarder; the builder passed in is never
        // written to here.
        assert output instanceof EventDiscarder;
        super.parse(reader, eventBuffer);
    }
}
