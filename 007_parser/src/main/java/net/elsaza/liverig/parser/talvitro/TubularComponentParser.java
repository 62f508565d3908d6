/*
 * Parses one tubular component into its own event buffer and ignores the output passed in, so the
 * owning tubular object can keep the buffer as a placeholder entry. The begin and end hooks are
 * emptied, so only the events of the component's children reach the buffer.
 */
package net.elsaza.liverig.parser.talvitro;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.EventBuilder;
import net.elsaza.liverig.parser.EventDiscarder;
import net.elsaza.liverig.parser.Parser;

class TubularComponentParser extends GenericElementParser {
    private final EventBuffer eventBuffer = new EventBuffer();

    public TubularComponentParser(Parser parser) {
        super(parser);
    }

    EventBuffer getEventBuffer() {
        return eventBuffer;
    }

    @Override
    protected void beginObject(EventBuilder output) throws IOException {}

    @Override
    protected void endObject(EventBuilder output, String value) throws IOException {}

    @Override
    public void parse(XMLStreamReader reader, EventBuilder output) throws XMLStreamException, IOException {
        // The builder passed in is only checked by the assert and never written to.
        assert output instanceof EventDiscarder;
        super.parse(reader, eventBuffer);
    }
}
