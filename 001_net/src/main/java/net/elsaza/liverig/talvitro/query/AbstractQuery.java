/*
 * Builds TALVITRO query documents as XML text and turns TALVITRO XML responses into events. query()
 * opens a stream writer over a StringWriter, lets the subclass write the root and body through the
 * abstract query(writer), ends the document and returns the collected text. parse() rejects null
 * or empty responses, builds a parser from metadata marked with the talvitro source protocol, and
 * feeds the text through a MultiMapEventBuilder into the caller's EventOutput.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.metadata.Metadata;
import net.elsaza.liverig.parser.MultiMapEventBuilder;
import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.parser.Parser;
import net.elsaza.liverig.parser.ParserFactory;
import net.elsaza.liverig.util.XMLOutputFactoryFactory;
import net.elsaza.liverig.util.XMLStreamWriterAutoCloseable;

abstract class AbstractQuery implements Query {

    @Override
    public String query() {
        StringWriter sw = new StringWriter();
        try (XMLStreamWriterAutoCloseable ac = XMLOutputFactoryFactory
                .createXMLStreamWriter(sw)) {
            XMLStreamWriter writer = ac.get();
            query(writer);
            // writeEndDocument closes every start element the subclass left open, so subclasses
            // may leave their root element unclosed.
            writer.writeEndDocument();
        } catch (XMLStreamException e) {
            // The public query() declares no checked exceptions, so StAX write errors are wrapped
            // in an unchecked exception.
            throw new RuntimeException(e);
        }
        return sw.toString();
    }

    abstract void query(XMLStreamWriter writer) throws XMLStreamException;

    protected static Parser getParser() throws ParseException {
        Metadata metadata = new Metadata();
        metadata.source_protocol_name = "talvitro";
        return ParserFactory.getParser(metadata);
    }

    static void parse(String xml, MultiMapEventBuilder.EventOutput eventOutput)
            throws ParseException {
        // Null and empty replies are rejected before any parser is created.
        if (Strings.isNullOrEmpty(xml))
            throw new ParseEmptyException("Empty response to TALVITRO query");
        try {
            Parser parser = getParser();
            parser.setVerbose(true);
            parser.parse(new StringReader(xml), new MultiMapEventBuilder(
                    eventOutput));
        } catch (IOException e) {
            // Reader I/O failures are rethrown as ParseException, so callers handle a single
            // exception type for parsing.
            throw new ParseException(e);
        }
    }

}
