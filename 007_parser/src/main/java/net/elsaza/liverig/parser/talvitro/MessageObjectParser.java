/*
 * Parses a message object and remembers the dTim child's text, so that a timestamp can be written
 * when the object closes.
 */
package net.elsaza.liverig.parser.talvitro;

import java.io.IOException;
import java.util.List;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.EventBuilder;
import net.elsaza.liverig.parser.Parser;

class MessageObjectParser extends ObjectParser {
    private String dTim;

    MessageObjectParser(Parser parser,
                        String object, String version,
                        List<String> otherNames, List<EventBuffer> others) {
        super(parser, object, version, otherNames, others);
    }

    @Override
    protected void extractChildParserData(String childName, FragmentParser parser) {
        if ("dTim".equals(childName)) {
            dTim = ((GenericElementParser) parser).getValue();
        }
        super.extractChildParserData(childName, parser);
    }

    @Override
    protected void endObject(EventBuilder output, String value) throws IOException {
        // Written before super.endObject so the timestamp ends up inside the object; it uses the
        // last dTim seen, or null if none came before the end.
        timestampElement(output, dTim);
        super.endObject(output, value);
    }
}
