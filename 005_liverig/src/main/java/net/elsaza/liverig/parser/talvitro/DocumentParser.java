/*
 * Walks the XML stream of one document through FragmentParser's callbacks. The first start element
 * fixes the root name and schema version, and each later start element reaching this parser is
 * handed to a type-specific parser chosen by its name. Children whose name plus "s" equals the
 * root name are wrapped as events on the output. Other children are parsed into EventBuffers held
 * in two parallel lists, which are shared with every matching child's parser and replayed as
 * events when the root closes if nothing matched. A root not ending in "s" that has a uid or uuid
 * attribute is parsed as a single event.
 */
package net.elsaza.liverig.parser.talvitro;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.EventBuilder;
import net.elsaza.liverig.parser.Parser;
import net.elsaza.liverig.plugin.guava.base.Strings;

/**
 * Streams a TALVITRO document: each child whose name plus "s" equals the root name becomes one
 * event, and other children are buffered and handed to those child parsers, or emitted on their
 * own if no matching child appeared.
 */
public class DocumentParser extends FragmentParser {
    /**
     * Local name of the root element; null until the first startElement, which is how that call is
     * recognised as the root.
     */
    private String documentElement;
    /**
     * Taken from the root's version attribute, or from schemaVersion when that is null or empty,
     * and passed to each object parser.
     */
    private String version;
    /**
     * Set once any child is parsed as matching, including a root parsed as its own event; it
     * suppresses the replay in endElement.
     */
    private boolean hadMatchingChild;
    /**
     * Names of non-matching children, kept index-aligned with others.
     */
    private final List<String> otherNames = new ArrayList<String>();
    /**
     * Buffered output of each non-matching child, in document order.
     */
    private final List<EventBuffer> others = new ArrayList<EventBuffer>();

    public DocumentParser(Parser parser) {
        super(parser);
    }

    /**
     * Picks the parser by exact, case-sensitive local name, falling back to ObjectParser. Only
     * matching children get this instance's shared sibling lists; a non-matching child gets fresh
     * empty lists, so it never sees other buffered siblings. documentInfo gets a
     * GenericElementParser and neither list.
     */
    private FragmentParser childParser(String childName, boolean matching) {
        List<String> otherNames = matching ? this.otherNames : new ArrayList<String>(0);
        List<EventBuffer> others = matching ? this.others : new ArrayList<EventBuffer>(0);
        if ("log".equals(childName)) {
            return new LogObjectParser(parser, childName, version, otherNames, others);
        } else if ("message".equals(childName)) {
            return new MessageObjectParser(parser, childName, version, otherNames, others);
        } else if ("mudLog".equals(childName)) {
            return new MudLogObjectParser(parser, childName, version, otherNames, others);
        } else if ("trajectory".equals(childName)) {
            return new TrajectoryObjectParser(parser, childName, version, otherNames, others);
        } else if ("wbGeometry".equals(childName)) {
            return new WellboreGeometryObjectParser(parser, childName, version, otherNames, others);
        } else if ("documentInfo".equals(childName)) {
            return new GenericElementParser(parser);
        } else if ("tubular".equals(childName)) {
            return new TubularObjectParser(parser, childName, version, otherNames, others);
        } else if ("Log".equals(childName)) {
            return new Log20ObjectParser(parser, childName, version, otherNames, others);
        } else if ("capServer".equals(childName)) {
            return new CapServerObjectParser(parser, childName, version, otherNames, others);
        } else {
            return new ObjectParser(parser, childName, version, otherNames, others);
        }
    }

    private void parseChild(String childName, boolean matching, XMLStreamReader reader, EventBuilder output) throws XMLStreamException, IOException {
        // Records whether any child matched; endElement relies on this value covering every child
        // seen.
        hadMatchingChild |= matching;
        FragmentParser parser = childParser(childName, matching);
        // The placeholder path applies only when the chosen parser is an ObjectParser instance.
        boolean hasPlaceholder = parser instanceof ObjectParser && ((ObjectParser)parser).hasPlaceholder();
        EventBuilder childOutput = hasPlaceholder ? new EventBuffer() : output;
        // The event brackets go into childOutput, so on the buffered path they are replayed along
        // with the content each time.
        if (matching)
            childOutput.beginEvent();
        parser.parse(reader, childOutput);
        if (matching)
            childOutput.endEvent();
        if (hasPlaceholder) {
            List<EventBuffer> placeholderContents = ((ObjectParser)parser).placeholderContents();
            if (placeholderContents.isEmpty()) {
                ((EventBuffer)childOutput).apply(output);
            } else {
                // Example: two collected placeholder buffers replay the buffered child twice, once
                // with each buffer, so one element yields two events.
                for (EventBuffer eventBuffer : placeholderContents)
                    ((EventBuffer)childOutput).apply(output, eventBuffer);
            }
        }
    }

    @Override
    protected boolean startElement(XMLStreamReader reader, EventBuilder output, String text) throws XMLStreamException, IOException {
        // Example: a root <logs version=...> sets documentElement to "logs", so later <log>
        // children match.
        if (documentElement == null) {
            documentElement = reader.getLocalName();
            version = reader.getAttributeValue("", "version");
            if (Strings.isNullOrEmpty(version))
                version = reader.getAttributeValue("", "schemaVersion");

            // A root like <log uid=...> that is not a plural container is parsed as one matching
            // event; without uid or uuid, nothing is parsed here.
            if (!documentElement.endsWith("s")) {
                if (reader.getAttributeValue("", "uid") != null
                        || reader.getAttributeValue("", "uuid") != null)
                    parseChild(documentElement, true, reader, output);
            }
            return true;
        }

        String childName = reader.getLocalName();
        boolean matching = documentElement.equals(childName + 's');
        // The buffer is registered in both lists before parsing, so a matching child parsed later
        // receives it; output is redirected so nothing reaches the real output yet.
        if (!matching) {
            EventBuffer buffer = new EventBuffer();
            otherNames.add(childName);
            others.add(buffer);
            output = buffer;
        }
        parseChild(childName, matching, reader, output);
        return true;
    }

    @Override
    protected boolean endElement(XMLStreamReader reader, EventBuilder output, String text) throws XMLStreamException, IOException {
        // Buffered siblings become standalone events only when the root closes and no child
        // matched.
        if (reader.getLocalName().equals(documentElement) && !hadMatchingChild) {
            // Each buffer becomes its own event, in the order its child appeared.
            for (EventBuffer other : others) {
                output.beginEvent();
                other.apply(output);
                output.endEvent();
            }
        }
        return true;
    }

    @Override
    public void parse(XMLStreamReader reader, EventBuilder output) throws XMLStreamException, IOException {
        // The reader must start at START_DOCUMENT and is left at END_DOCUMENT, so one call
        // consumes the whole document; these checks run only with assertions enabled.
        assert reader.getEventType() == XMLStreamConstants.START_DOCUMENT;
        super.parse(reader, output);
        assert reader.getEventType() == XMLStreamConstants.END_DOCUMENT;
    }
}
