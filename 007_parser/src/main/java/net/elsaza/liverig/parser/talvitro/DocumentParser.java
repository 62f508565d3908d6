/*
 * Drives parsing of a whole XML document by choosing a parser for each child of the root by
 * element name. A child whose name plus s equals the root name is a matching object and is written
 * straight to the output inside its own event. Every other child is buffered in others, with its
 * name in otherNames, and these lists are handed to matching object parsers. If the root closes
 * without any matching child, each buffered child is emitted as its own event instead.
 */
package net.elsaza.liverig.parser.talvitro;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.EventBuilder;
import net.elsaza.liverig.parser.Parser;

public class DocumentParser extends FragmentParser {
	private String documentElement;
	private String version;
	private boolean hadMatchingChild;
	private final List<String> otherNames = new ArrayList<>();
	private final List<EventBuffer> others = new ArrayList<>();

	public DocumentParser(Parser parser) {
		super(parser);
	}

	private FragmentParser childParser(String childName, boolean matching) {
		// Matching objects receive the shared otherNames and others lists themselves, while
		// non-matching ones get fresh empty lists.
		List<String> names = matching ? otherNames : new ArrayList<String>(0);
		List<EventBuffer> others2 = matching ? others : new ArrayList<EventBuffer>(0);
		if ("log".equals(childName))
			return new LogObjectParser(parser, childName, version, names, others2);
		else if ("message".equals(childName))
			return new MessageObjectParser(parser, childName, version, names, others2);
		else if ("mudLog".equals(childName))
			return new MudLogObjectParser(parser, childName, version, names, others2);
		else if ("trajectory".equals(childName))
			return new TrajectoryObjectParser(parser, childName, version, names, others2);
		else if ("wbGeometry".equals(childName))
			return new WellboreGeometryObjectParser(parser, childName, version, names, others2);
		else if ("documentInfo".equals(childName))
			return new GenericElementParser(parser);
		else if ("tubular".equals(childName))
			return new TubularObjectParser(parser, childName, version, names, others2);
		else if ("Log".equals(childName))
			return new Log20ObjectParser(parser, childName, version, names, others2);
		else if ("capServer".equals(childName))
			return new CapServerObjectParser(parser, childName, version, names, others2);
		else
			return new ObjectParser(parser, childName, version, names, others2);
	}

	private void parseChild(String childName, boolean matching, XMLStreamReader reader, EventBuilder output) throws XMLStreamException, IOException {
		// Stays set once any child has matched, so a non-matching sibling after a match keeps this
		// flag.
		hadMatchingChild |= matching;
		FragmentParser parser = childParser(childName, matching);
		// An object with a placeholder is parsed into a buffer first, so its events can be
		// replayed afterwards against each placeholder content.
		boolean bufferOutput = parser instanceof ObjectParser && ((ObjectParser) parser).hasPlaceholder();
		EventBuilder output2 = bufferOutput ? new EventBuffer() : output;
		// Only matching objects are wrapped in an event here. Non-matching ones land in a buffer
		// that endElement may emit later.
		if (matching)
			output2.beginEvent();
		parser.parse(reader, output2);
		if (matching)
			output2.endEvent();
		if (bufferOutput) {
			List<EventBuffer> contents = ((ObjectParser) parser).placeholderContents();
			// With no placeholder contents the buffer is applied once. Otherwise it is applied
			// once per content buffer, with that buffer passed along.
			if (contents.isEmpty())
				((EventBuffer) output2).apply(output);
			else
				for (EventBuffer buffer : contents)
					((EventBuffer) output2).apply(output, buffer);
		}
	}

	@Override
	protected boolean startElement(XMLStreamReader reader, EventBuilder output, String currentText) throws XMLStreamException, IOException {
		// The first start element is the root, and its name and version stay fixed for the rest of
		// the document.
		if (documentElement == null) {
			documentElement = reader.getLocalName();
			version = reader.getAttributeValue("", "version");
			if (Strings.isNullOrEmpty(version))
				version = reader.getAttributeValue("", "schemaVersion");
			// A root such as log carrying a uid is parsed as one matching object, while a root
			// named logs acts as a container.
			if (!documentElement.endsWith("s") &&
				(reader.getAttributeValue("", "uid") != null || reader.getAttributeValue("", "uuid") != null))
			{
				parseChild(documentElement, true, reader, output);
			}
			return true;
		}
		String childName = reader.getLocalName();
		// Under a root named logs, a log child matches, while a documentInfo child does not and is
		// buffered.
		boolean matchingChild = documentElement.equals(childName + "s");
		EventBuilder output2 = output;
		if (!matchingChild) {
			EventBuffer buffer = new EventBuffer();
			otherNames.add(childName);
			others.add(buffer);
			output2 = buffer;
		}
		parseChild(childName, matchingChild, reader, output2);
		return true;
	}

	@Override
	protected boolean endElement(XMLStreamReader reader, EventBuilder output, String currentText) throws XMLStreamException, IOException {
		if (reader.getLocalName().equals(documentElement) && !hadMatchingChild)
			for (EventBuffer other : others) {
				output.beginEvent();
				other.apply(output);
				output.endEvent();
			}
		return true;
	}

	@Override
	public void parse(XMLStreamReader reader, EventBuilder output) throws XMLStreamException, IOException {
		// The reader must be at the start of the document before the loop and at its end
		// afterwards; both checks run only when assertions are enabled.
		assert reader.getEventType() == XMLStreamConstants.START_DOCUMENT;
		super.parse(reader, output);
		assert reader.getEventType() == XMLStreamConstants.END_DOCUMENT;
	}
}
