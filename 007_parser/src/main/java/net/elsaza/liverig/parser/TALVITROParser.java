/*
 * Reads TALVITRO XML through a StAX stream reader and passes it, together with this parser and a
 * LiveRigEventBuilder that wraps the caller's output under the "talvitro" label, to a
 * DocumentParser. Both public entry points map errors the same way. An XMLStreamException caused
 * by an IOException is rethrown as that IOException. Any other stream error becomes a
 * ParseException. The constructor picks the date format from the metadata's source kind.
 */
package net.elsaza.liverig.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.elsaza.liverig.metadata.Metadata;
import net.elsaza.liverig.parser.talvitro.DocumentParser;
import net.elsaza.liverig.util.XMLInputFactoryFactory;
import net.elsaza.liverig.util.XMLStreamReaderAutoCloseable;

/**
 * Parses TALVITRO XML documents by streaming them into a DocumentParser.
 */
class TALVITROParser extends Parser {
    TALVITROParser(Metadata metadata) {
        super(metadata);
        // Only the NOV source kind gets a fixed month/day/year pattern with a zone offset (XXX)
        // and the root locale; for every other kind the date format stays null.
        setDateFormat(isNOV(metadata.source_kind)
                ? new SimpleDateFormat("MM/dd/yyyy HH:mm:ss XXX", Locale.ROOT)
                : null);
    }

    static boolean isKnownVersion(String version) {
        // A null or empty version is accepted, so metadata that does not state a TALVITRO version
        // still gets this parser.
        return version == null || version.isEmpty() || isETPVersion(version) ||
                "1.4.1.1".equals(version) || "1.3.1.1".equals(version) || "1.2.0".equals(version);
    }

    static boolean isETPVersion(String version) {
        // Only the exact string "2.0" counts; null or any other text gives false.
        return "2.0".equals(version);
    }

    private static boolean isNOV(String source_kind) {
        return "NOV".equals(source_kind);
    }

    @Override
    public void parse(InputStream input, EventBuilder output) throws ParseException, IOException {
        // try-with-resources closes the stream reader whether parsing returns or throws.
        try (XMLStreamReaderAutoCloseable reader = XMLInputFactoryFactory.createXMLStreamReader(input)) {
            parse(reader.get(), output);
        } catch (XMLStreamException e) {
            // Unwrapping lets read failures reach callers as IOException instead of being reported
            // as malformed XML.
            Throwable cause = e.getCause();
            if (cause instanceof IOException)
                throw (IOException) cause;
            throw new ParseException(e);
        }
    }

    @Override
    public void parse(Reader input, EventBuilder output) throws ParseException, IOException {
        try (XMLStreamReaderAutoCloseable reader = XMLInputFactoryFactory.createXMLStreamReader(input)) {
            parse(reader.get(), output);
        } catch (XMLStreamException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException)
                throw (IOException) cause;
            throw new ParseException(e);
        }
    }

    private void parse(XMLStreamReader reader, EventBuilder output) throws XMLStreamException, IOException {
        // A fresh DocumentParser is built on every call, so none of its state carries from one
        // document to the next.
        new DocumentParser(this).parse(reader, new LiveRigEventBuilder("talvitro", output, getMetadata()));
    }
}
