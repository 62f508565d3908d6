/*
 * Reads back the data-log records written by EventLog, one event per readEvent call, from a file
 * or stream that may be gzip-compressed. Detection peeks at the first two bytes and wraps the
 * stream in GZIPInputStream only when they are the gzip magic. Parsing works byte by byte on a
 * buffered stream: it reads space- and newline-delimited header words, then a declared number of
 * raw payload bytes, so payloads may hold any byte, including newlines.
 */
package net.elsaza.liverig.eventlog;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.GZIPInputStream;

public class EventLogReader implements Closeable {
    public static class Event {
        private final String sequenceNumber;
        private final String info;
        private final byte[] metadata;
        private final byte[] data;

        private Event(String sequenceNumber, String info, byte[] metadata, byte[] data) {
            this.sequenceNumber = sequenceNumber;
            this.info = info;
            this.metadata = metadata;
            this.data = data;
        }

        public String sequenceNumber() {
            return sequenceNumber;
        }

        public String info() {
            return info;
        }

        public byte[] metadata() {
            return metadata;
        }

        public byte[] data() {
            return data;
        }
    }

    public static class ParseException extends IOException {
        public ParseException() {
            super();
        }

        public ParseException(String message) {
            super(message);
        }

        public ParseException(String message, Throwable cause) {
            super(message, cause);
        }

        public ParseException(Throwable cause) {
            super(cause);
        }
    }

    private final InputStream inputStream;

    public EventLogReader(Path dataLog) throws IOException {
        this(openDecompressed(dataLog), null);
    }

    public EventLogReader(InputStream input) throws IOException {
        this(maybeDecompress(input), null);
    }

    /**
     * The Void parameter only separates this constructor from the public InputStream one; the
     * buffered wrapper supplies the mark/reset support that checkEOF needs.
     */
    private EventLogReader(InputStream decompressed, Void unused) {
        this.inputStream = new BufferedInputStream(decompressed);
    }

    private static InputStream openDecompressed(Path dataLog) throws IOException {
        InputStream input = Files.newInputStream(dataLog, StandardOpenOption.READ);
        try {
            return maybeDecompress(input);
        } catch (IOException | RuntimeException e) {
            try {
                input.close();
            } catch (IOException ce) {
                e.addSuppressed(ce);
            }
            throw e;
        }
    }

    public void close() throws IOException {
        inputStream.close();
    }

    public Event readEvent() throws IOException {
        // Null is returned only at a clean end between events; a stream that ends mid-event raises
        // EOFException.
        if (checkEOF())
            return null;

        // Trace: '7 info internal=false\n7 meta 3 abc\n7 data 0 \n' yields sequence '7', info
        // 'internal=false', metadata 'abc' and empty data.
        String sequenceNumber = readLineHeader("info").toString();
        String info = readUntil('\n').toString();
        byte[] metadata = readLine(sequenceNumber, "meta");
        byte[] data = readLine(sequenceNumber, "data");

        return new Event(sequenceNumber, info, metadata, data);
    }

    private byte[] readLine(String sequenceNumber, String type) throws IOException {
        CharSequence cs = readLineHeader(type);
        // Meta and data records must repeat the info record's sequence string exactly.
        if (!sequenceNumber.contentEquals(cs))
            throw new ParseException("Expected sequence " + sequenceNumber + ", got " + cs);

        return readLineData();
    }

    private CharSequence readLineHeader(String type) throws IOException {
        CharSequence sequenceNumber = readWord();

        CharSequence cs = readWord();
        if (!type.contentEquals(cs))
            throw new ParseException("Expected type " + type + ", got " + cs);

        return sequenceNumber;
    }

    private byte[] readLineData() throws IOException {
        int len = readLineLength();

        byte[] buf = new byte[len];
        // read may return fewer bytes than asked, so this loops until the declared length is
        // filled.
        for (int off = 0, read; off < len; off += read) {
            read = inputStream.read(buf, off, len - off);
            if (read < 0)
                throw new EOFException();
        }

        readNewline();

        return buf;
    }

    private int readLineLength() throws IOException {
        try {
            return Integer.parseInt(readWord().toString());
        } catch (NumberFormatException e) {
            throw new ParseException(e);
        }
    }

    private CharSequence readWord() throws IOException {
        return readUntil(' ');
    }

    private CharSequence readUntil(char c) throws IOException {
        StringBuilder sb = new StringBuilder();

        int i;
        // Each byte maps to one char, matching the ISO-8859-1 writer; the delimiter is consumed
        // but not kept.
        while ((i = inputStream.read()) != c) {
            if (i < 0) throw new EOFException();
            sb.append((char) i);
        }
        return sb;
    }

    private void readNewline() throws IOException {
        int i = inputStream.read();
        if (i < 0) throw new EOFException();
        if (i != '\n') throw new ParseException("Expected newline, got char " + i);
    }

    private boolean checkEOF() throws IOException {
        // Peeks at one byte without consuming it.
        inputStream.mark(1);
        boolean isEOF = inputStream.read() < 0;
        inputStream.reset();
        return isEOF;
    }

    private static InputStream maybeDecompress(InputStream input) throws IOException {
        PushbackInputStream pb = new PushbackInputStream(input, 2);

        byte[] signature = new byte[2];
        // A short read pushes back only the bytes received, and an empty stream is returned
        // untouched; with one byte, signature[1] stays 0 and the stream is not treated as gzip.
        int len = pb.read(signature);

        if (len < 0) return pb;

        pb.unread(signature, 0, len);

        // GZIP_MAGIC is stored little-endian in the stream, so its low byte comes first.
        if (signature[0] == (byte) GZIPInputStream.GZIP_MAGIC &&
                signature[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8))
            return new GZIPInputStream(pb);

        return pb;
    }
}
