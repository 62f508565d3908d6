/*
 * Base for the queries under this class. Unlike the other bases, its parser is built with a
 * requested index type as well as the talvitro protocol. parse() rejects null or empty XML, builds
 * that parser, and streams the response through a MultiMapEventBuilder into the caller's
 * EventOutput. Reader I/O failures become ParseException.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.metadata.Metadata;
import net.elsaza.liverig.parser.MultiMapEventBuilder;
import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.parser.Parser;
import net.elsaza.liverig.parser.ParserFactory;

abstract class AbstractQuery20 extends AbstractQuery {
    static void writeRootElement(XMLStreamWriter writer, String localName) throws XMLStreamException {
    }

    @Override
    public String options() {
        return "";
    }

    /**
     * Differs from AbstractQuery.getParser only by also setting requested_index_type. The value,
     * including null, is passed through unchanged.
     */
    protected static Parser getParser(String indexType) throws ParseException {
        Metadata metadata = new Metadata();
        metadata.source_protocol_name = "talvitro";
        metadata.requested_index_type = indexType;
        return ParserFactory.getParser(metadata);
    }

    /**
     * Follows the same steps as AbstractQuery.parse, but gets its parser from the overload that
     * takes an index type.
     */
    protected static void parse(String xml, MultiMapEventBuilder.EventOutput eventOutput, String indexType) throws ParseException {
        if (Strings.isNullOrEmpty(xml)) {
            throw new ParseEmptyException("Empty response to TALVITRO query");
        }

        try {
            Parser parser = getParser(indexType);
            parser.setVerbose(true);
            parser.parse(new StringReader(xml), new MultiMapEventBuilder(eventOutput));
        } catch (IOException e) {
            throw new ParseException(e);
        }
    }
}
