/*
 * Base for top-level objects. beginObject emits the object's identity and extra buffers before the
 * children the base parser writes. A subclass that reports a placeholder gets its whole result
 * nested under liverig__object inside an EventBuffer, followed by a placeholder marker. That
 * subclass supplies the items for the marker through placeholderContents.
 */
package net.elsaza.liverig.parser.talvitro;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.EventBuilder;
import net.elsaza.liverig.parser.Parser;

/**
 * Base parser for a top-level TALVITRO object; writes the object name, version and the extra named
 * buffers ahead of the parsed children.
 */
class ObjectParser extends GenericElementParser {
    private final String object;
    private final String version;
    private final List<String> otherNames;
    private final List<EventBuffer> others;

    public ObjectParser(Parser parser,
                        String object, String version,
                        List<String> otherNames, List<EventBuffer> others) {
        super(parser);
        // beginObject pairs names and buffers by position, so each buffer needs a name at the same
        // index.
        assert otherNames.size() == others.size();
        this.object = object;
        this.version = version;
        this.otherNames = otherNames;
        this.others = others;
        forceObject();
    }

    public boolean hasPlaceholder() {
        return false;
    }

    public List<EventBuffer> placeholderContents() {
        return Collections.emptyList();
    }

    @Override
    protected void beginObject(EventBuilder output) throws IOException {
        super.beginObject(output);
        simpleElement(output, "object", object);
        simpleElement(output, "version", version);
        // Each extra buffer is replayed into the output in list order, under its matching name.
        for (int i = 0; i < others.size(); i++) {
            output.name(otherNames.get(i));
            others.get(i).apply(output);
        }
    }

    @Override
    public void parse(XMLStreamReader reader, EventBuilder output) throws XMLStreamException, IOException {
        // Read once, so the opening wrapper and the closing wrapper stay in step.
        boolean hasPlaceholder = hasPlaceholder();
        if (hasPlaceholder) {
            // The cast after parsing requires an EventBuffer, since only a buffer can hold the
            // placeholder marker.
            assert output instanceof EventBuffer;
            output.beginObject();
            output.name("liverig__object");
        }
        super.parse(reader, output);
        // The placeholder marker follows the parsed object inside the wrapper, and then the
        // wrapper closes.
        if (hasPlaceholder) {
            ((EventBuffer) output).placeholder();
            output.endObject();
        }
    }
}
