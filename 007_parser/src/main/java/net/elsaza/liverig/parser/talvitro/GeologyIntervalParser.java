/*
 * Parses a geology interval into its own EventBuffer rather than the stream it is given. The
 * interval's fields are emitted without an enclosing object and end with a timestamp taken from
 * the dTim child. The listed child names always become arrays, stratigraphic entries always become
 * objects, and lithology entries get their own parser. A caller reads the result through
 * getEventBuffer after parse returns.
 */
package net.elsaza.liverig.parser.talvitro;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.EventBuilder;
import net.elsaza.liverig.parser.EventDiscarder;
import net.elsaza.liverig.parser.Parser;

class GeologyIntervalParser extends GenericElementParser {
    private String dTim;
    private final EventBuffer eventBuffer = new EventBuffer();

    public GeologyIntervalParser(Parser parser) {
        super(parser);
    }

    EventBuffer getEventBuffer() {
        return eventBuffer;
    }

    @Override
    protected boolean isRepeatedElement(String childName) {
        return "lithology".equals(childName)
                || "nameFormation".equals(childName)
                || "lithostratigraphic".equals(childName)
                || "chronostratigraphic".equals(childName) || super.isRepeatedElement(childName);
    }

    @Override
    protected FragmentParser childParser(String childName) {
        if ("lithology".equals(childName))
            return new LithologyParser(parser);
        if ("lithostratigraphic".equals(childName)
                || "chronostratigraphic".equals(childName))
            return new GenericElementParser(parser).forceObject();
        return new GenericElementParser(parser);
    }

    @Override
    protected void extractChildParserData(String childName, FragmentParser parser) {
        if ("dTim".equals(childName)) {
            this.dTim = ((GenericElementParser) parser).getValue();
        }
        super.extractChildParserData(childName, parser);
    }

    @Override
    protected void beginObject(EventBuilder output) throws IOException {
    }

    /**
     * Writes only the timestamp, with no value field and no closing event. dTim holds a value only
     * if a dTim child was parsed, since extractChildParserData runs as each child ends.
     */
    @Override
    protected void endObject(EventBuilder output, String value) throws IOException {
        timestampElement(output, dTim);
    }

    @Override
    public void parse(XMLStreamReader reader, EventBuilder output) throws XMLStreamException, IOException {
        // The given output is expected to be a discarder, so all real events go to eventBuffer.
        assert (output instanceof EventDiscarder);
        super.parse(reader, eventBuffer);
    }
}
