/*
 * Turns one XML element and its subtree into builder events: a leaf without attributes becomes a
 * plain value, and anything else becomes an object. Attributes become fields first. Each child is
 * handed to a parser from childParser, and its events are held in a buffer until the next sibling
 * shows whether the name repeats and must become an array. The protected hooks let subclasses
 * force arrays, skip wrapper tags, discard children, rename them, and pull values out of finished
 * child parsers.
 */
package net.elsaza.liverig.parser.talvitro;

import java.io.IOException;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.EventBuilder;
import net.elsaza.liverig.parser.EventDiscarder;
import net.elsaza.liverig.parser.Parser;

class GenericElementParser extends FragmentParser {
    /**
     * Set by attributes, forceObject or a first child; endElement uses it to choose between
     * closing an object and writing the text as a bare value.
     */
    private boolean isObject;
    private boolean inArray;
    private boolean forceObject;
    /**
     * Name and buffered events of the last child written outside an array; flushPending writes
     * them under this name once the next sibling or the closing tag arrives.
     */
    private String pendingName;
    private EventBuffer pending;
    private String type;
    /**
     * Taken from a uom attribute; when it is present and no type was set, the type defaults to
     * double.
     */
    private String uom;
    private String value;

    public GenericElementParser(Parser parser) {
        super(parser);
    }

    public GenericElementParser type(String type) {
        this.type = type;
        return this;
    }

    GenericElementParser forceObject() {
        this.forceObject = true;
        return this;
    }

    public String getUnit() {
        return uom;
    }

    public String getValue() {
        return value;
    }

    protected boolean isRepeatedElement(String childName) {
        return false;
    }

    protected boolean isDirectElement(String childName) {
        return false;
    }

    protected boolean isFlattenedElement(String childName) {
        return false;
    }

    protected boolean isHiddenElement(String childName) {
        return false;
    }

    protected String childElementName(String childName) {
        return childName;
    }

    private void beginArray(EventBuilder output) throws IOException {
        inArray = true;
        output.name(pendingName + "s"); // appending "s" to distinguish from single element
        output.beginArray();
    }

    /**
     * Writes any buffered child, named unless it already sits inside an array. With close set, it
     * also ends the open array and clears pendingName, so a later sibling with the old name starts
     * fresh.
     */
    private void flushPending(EventBuilder output, boolean close) throws IOException {
        if (pending != null) {
            if (!inArray)
                output.name(pendingName);
            pending.apply(output);
            pending = null;
        }
        if (inArray && close) {
            output.endArray();
            inArray = false;
            pendingName = null;
        }
    }

    protected void beginObject(EventBuilder output) throws IOException {
        assert isObject;
        output.beginObject();
    }

    /**
     * Closes an object by adding the element's own text as a typed value field that carries the
     * type and unit.
     */
    protected void endObject(EventBuilder output, String value) throws IOException {
        assert isObject;
        typedElement(output, "value", type, uom, value);
        output.endObject();
    }

    protected FragmentParser childParser(String childName) {
        return new GenericElementParser(parser);
    }

    protected void extractChildParserData(String childName, FragmentParser parser) {
    }

    @Override
    protected boolean startElement(XMLStreamReader reader, EventBuilder output, String text) throws XMLStreamException, IOException {
        if (!isObject) {
            isObject = true;
            beginObject(output);
        }

        String childName = reader.getLocalName();
        if (isFlattenedElement(childName))
            return true;
        childName = childElementName(childName);
        // For <a><b>1</b><b>2</b><c/></a>, the first b is buffered. The second b matches
        // pendingName, so an array named bs opens and the flush below writes the buffered 1 into
        // it. With inArray set, the second b then writes straight into the array, and c closes it.
        if (!inArray && childName.equals(pendingName) && !isHiddenElement(childName))
            beginArray(output);
        // close is false only when the same name repeats, which keeps the array open across
        // consecutive siblings.
        flushPending(output, !childName.equals(pendingName));

        // Hidden children are parsed into an EventDiscarder instead of the output, so the reader
        // still moves past them.
        if (isHiddenElement(childName))
            output = new EventDiscarder();

        if (!inArray) {
            pendingName = childName;
            // Direct and hidden children get their name written at once instead of being buffered.
            if (isDirectElement(childName) || isHiddenElement(childName)) {
                output.name(childName);
            } else if (isRepeatedElement(childName)) {
                // Repeated children open the array on their first occurrence, even if only one
                // appears.
                beginArray(output);
            } else {
                pending = new EventBuffer();
                output = pending;
            }
        }

        // extractChildParserData runs only after the child parser has consumed the whole child
        // element.
        FragmentParser parser = childParser(childName);
        parser.parse(reader, output);
        extractChildParserData(childName, parser);
        return true;
    }

    @Override
    protected boolean endElement(XMLStreamReader reader, EventBuilder output, String text) throws XMLStreamException, IOException {
        // A flattened wrapper's own closing tag returns true, so only this element's closing tag
        // returns false.
        if (isFlattenedElement(reader.getLocalName()))
            return true;

        if (isObject) {
            flushPending(output, true);
            endObject(output, text);
        } else {
            output.value(text);
        }
        // Kept for getValue, which parents read in extractChildParserData.
        this.value = text;
        return false;
    }

    @Override
    public void parse(XMLStreamReader reader, EventBuilder output) throws XMLStreamException, IOException {
        assert (reader.getEventType() == XMLStreamConstants.START_ELEMENT);

        int count = reader.getAttributeCount();
        // Attributes make the element an object before any child is seen.
        if (forceObject || count > 0) {
            isObject = true;
            beginObject(output);

            for (int i = 0; i < count; ++i) {
                String name = reader.getAttributeLocalName(i);
                String value = reader.getAttributeValue(i);

                simpleElement(output, name, value);

                // For example, <md uom="m">12</md> becomes an object with a uom field and a value
                // typed double in m.
                if ("uom".equals(name)) {
                    if (type == null)
                        type = "double";
                    uom = value;
                }
            }
        }

        super.parse(reader, output);

        assert (reader.getEventType() == XMLStreamConstants.END_ELEMENT) :
                "reader.getEventType() must be equal END_ELEMENT, but reader.getEventType() = " + reader.getEventType();
    }
}
