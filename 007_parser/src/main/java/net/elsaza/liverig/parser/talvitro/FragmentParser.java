/*
 * Base of every element parser here. Parse pulls events from a StAX reader, gathers character,
 * CDATA and entity text between tags, and passes each start and end tag to the subclass with that
 * text, stopping as soon as a hook returns false. Helper methods write a named value to an
 * EventBuilder, converting it to a double, a long or epoch time according to its data type.
 * Another helper writes space-separated values as nested arrays.
 */
package net.elsaza.liverig.parser.talvitro;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.elsaza.liverig.parser.EventBuilder;
import net.elsaza.liverig.parser.Parser;

abstract class FragmentParser {
	protected final Parser parser;
	private StringBuilder sb;

	protected FragmentParser(Parser parser) {
		this.parser = parser;
	}

	private void needsSb() {
		if (sb == null)
			sb = new StringBuilder();
	}

	private String text() {
		// Trims the text and collapses inner whitespace runs to one space, so a newline-separated
		// pair of words becomes a b.
		return sb == null ? "" : WHITESPACES.matcher(sb.toString().trim()).replaceAll(" ");
	}

	protected abstract boolean startElement(XMLStreamReader reader, EventBuilder output, String currentText) throws XMLStreamException, IOException;
	protected abstract boolean endElement(XMLStreamReader reader, EventBuilder output, String currentText) throws XMLStreamException, IOException;

	public void parse(XMLStreamReader reader, EventBuilder output) throws XMLStreamException, IOException {
		while (reader.hasNext()) {
			reader.next();
			switch (reader.getEventType()) {
			case XMLStreamConstants.START_ELEMENT:
				// A false return ends this parse call with the reader still on that tag.
				if (!startElement(reader, output, text()))
					return;
				// The text is reset after each tag, so a hook sees only the text since the
				// previous tag. For <a>x<b/>y</a>, the start of b sees x and the end of a sees y.
				sb = null;
				break;
			case XMLStreamConstants.END_ELEMENT:
				if (!endElement(reader, output, text()))
					return;
				sb = null;
				break;
			case XMLStreamConstants.CDATA:
			case XMLStreamConstants.CHARACTERS:
				needsSb();
				// One text run may arrive split over several events, so each slice is appended.
				sb.append(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
				break;
			case XMLStreamConstants.ENTITY_REFERENCE:
				needsSb();
				sb.append(reader.getText());
				break;
			}
		}
	}

	void simpleElement(EventBuilder output, String name, String value) throws IOException {
		typedElement(output, name, null, null, value);
	}

	void timestampElement(EventBuilder output, String value) throws IOException {
		timestampElement(output, "liverig__timestamp", value);
	}

	void timestampElement(EventBuilder output, String name, String value) throws IOException {
		typedElement(output, name, "date time", "ms", value);
	}

	void timestampElement(EventBuilder output, String name, String mnemonic, String value) throws IOException {
		typedElement(output, name, "date time", mnemonic, value);
	}

	void typedElement(EventBuilder output, String name, String dataType, String mnemonic, String value) throws IOException {
		// Null or empty values write nothing, not even the name.
		if (value == null || value.isEmpty())
			return;
		if (name != null)
			output.name(name);
		if (dataType != null) {
			// Type names are normalised so that datetime matches date time and integer matches
			// long.
			dataType = dataType.toLowerCase(Locale.ROOT);
			if ("datetime".equals(dataType))
				dataType = "date time";
			else if ("integer".equals(dataType))
				dataType = "long";
			if ("double".equals(dataType)) {
				try {
					// A value that fails to convert falls through and is written as the original
					// string, so abc typed as double stays abc.
					output.value(DatatypeConverter.parseDouble(value));
					return;
				} catch (NumberFormatException ignore) {}
			} else if ("long".equals(dataType)) {
				try {
					output.value(DatatypeConverter.parseLong(value));
					return;
				} catch (NumberFormatException ignore) {}
			} else if ("date time".equals(dataType) && "s".equals(mnemonic)) {
				try {
					output.value(parseDateTime(value) / 1000);
					return;
				} catch (IllegalArgumentException | ParseException ignore) {}
			} else if ("date time".equals(dataType) && "ms".equals(mnemonic)) {
				try {
					output.value(parseDateTime(value));
					return;
				} catch (IllegalArgumentException | ParseException ignore) {}
			}
		}
		output.value(value);
	}

	void typedElement(EventBuilder output, String name, String dataType, String mnemonic, String value, short[] dimensions, String nullValue) throws IOException {
		if (dimensions == null || value == null || value.isEmpty()) {
			typedElement(output, name, dataType, mnemonic, value);
			return;
		}
		output.name(name);
		int ndim = dimensions.length;
		// indices counts through the positions like an odometer, with the last dimension moving
		// fastest; opened is how many arrays to open before the next value.
		short[] indices = new short[ndim];
		Arrays.fill(indices, (short) 0);
		int opened = ndim;
        // Splitting on single spaces means two spaces in a row give an empty token, which is
        // written as null.
        for (String val : value.split(" ")) {
            for (int i = 0; i < opened; i++)
				output.beginArray();
            if (val.equals(nullValue) || val.isEmpty())
				output.nullValue();
            else
				typedElement(output, null, dataType, mnemonic, val);
			int closing = 0;
			// Worked example with dimensions {2,2} and the values a b c d. The first value opens 2
			// arrays. b wraps the inner index and closes 1 array. c reopens 1 array. d wraps both
			// indices, giving 2, which is capped to 1. The final loop then closes the last open
			// array, giving [[a,b],[c,d]].
			for (int i = ndim - 1; i >= 0; i--) {
				if (++indices[i] >= dimensions[i])
					indices[i] = 0; // set again to zero for next array of the dimension
				else
					break;
				closing++; // this dimension wrapped, so its array closes
			}
			// The cap keeps the outermost array open, so values beyond the full count join it
			// instead of starting a second top-level array.
			if (closing >= ndim)
				closing = ndim - 1;
			for (int i = 0; i < closing; i++)
				output.endArray();
			opened = closing;
        }
		// Closes whatever is still open: ndim minus the arrays closed after the last value.
		for (int i = opened; i < ndim; i++)
            output.endArray();
    }

	/**
	 * Tries the XML Schema dateTime form first, then the parser's date format if one is set;
	 * otherwise the original error propagates.
	 */
	private long parseDateTime(String value) throws IllegalArgumentException, ParseException {
		try {
			return DatatypeConverter.parseDateTime(value).getTimeInMillis();
		} catch (IllegalArgumentException ex) {
			if (parser.getDateFormat() != null) {
				parser.setMetadataTimeZone(parser.getDateFormat());
				return parser.getDateFormat().parse(value).getTime();
			}
			throw ex;
		}
	}

	private static final Pattern WHITESPACES = Pattern.compile("\\s+");
}
