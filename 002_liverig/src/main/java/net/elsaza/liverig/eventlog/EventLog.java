/*
 * Appends each event to two files at once: a data log holding the raw bytes, and a hash log
 * holding SHA-256 hex digests in their place. For each event, both files get three records, '<seq>
 * info <info>', '<seq> meta <len> <bytes>' and '<seq> data <len> <bytes>', each ended by a
 * newline, and both files are forced to disk before the call returns. The writing methods and
 * open/close share the object's monitor, so a rotation in a subclass cannot split an event.
 */
package net.elsaza.liverig.eventlog;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

import net.elsaza.liverig.protocol.SequenceNumber;

public class EventLog implements Closeable {
    /**
     * Shared read-only newline; each write takes a duplicate so the shared buffer's position is
     * never consumed.
     */
    private static final ByteBuffer NEWLINE = ByteBuffer.wrap(new byte[] { '\n' }).asReadOnlyBuffer();

    protected final Path hashLogPath;
    protected final Path dataLogPath;
    private FileChannel hashLog;
    private FileChannel dataLog;

    public EventLog(Path hashLogPath, Path dataLogPath) throws IOException {
        this.hashLogPath = hashLogPath;
        this.dataLogPath = dataLogPath;
        open();
    }

    /**
     * If the data log cannot be opened, the hash log that is already open is closed so no handle
     * is left behind.
     */
    protected synchronized void open() throws IOException {
        this.hashLog = open(hashLogPath);
        try {
            dataLog = open(dataLogPath);
        } catch (Exception e) {
            hashLog.close();
            throw e;
        }
    }

    protected static FileChannel open(Path path) throws IOException {
        return FileChannel.open(path, StandardOpenOption.WRITE, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
    }

    /**
     * The finally block closes the hash log even when closing the data log throws.
     */
    public synchronized void close() throws IOException {
        try {
            dataLog.close();
        } finally {
            hashLog.close();
        }
    }

    public void writeLog(SequenceNumber sequenceNumber, String info, ByteBuffer metadata, ByteBuffer data) throws IOException {
        writeLog(sequenceNumber.toString(), info, metadata, data);
    }

    private synchronized void writeLog(String sequenceNumber, String info, ByteBuffer metadata, ByteBuffer data) throws IOException {
        writeHashLog(sequenceNumber, info, metadata, data);
        writeDataLog(sequenceNumber, info, metadata, data);
    }

    private void writeHashLog(String sequenceNumber, String info, ByteBuffer metadata, ByteBuffer data) throws IOException {
        writeInfoLine(hashLog, sequenceNumber, info);
        // The length is the raw payload size even here, where the payload written is the
        // 64-character digest; the duplicate leaves the caller's buffer untouched for
        // writeDataLog.
        writeLine(hashLog, sequenceNumber, "meta", metadata.remaining(), hash(metadata.duplicate()));
        writeLine(hashLog, sequenceNumber, "data", data.remaining(), hash(data.duplicate()));
        hashLog.force(true);
    }

    private void writeDataLog(String sequenceNumber, String info, ByteBuffer metadata, ByteBuffer data) throws IOException {
        writeInfoLine(dataLog, sequenceNumber, info);
        writeLine(dataLog, sequenceNumber, "meta", metadata.remaining(), metadata.duplicate());
        writeLine(dataLog, sequenceNumber, "data", data.remaining(), data.duplicate());
        dataLog.force(true);
    }

    private static void writeInfoLine(FileChannel channel, String sequenceNumber, String info) throws IOException {
        // ISO-8859-1 gives one byte per char; characters outside it are written as '?'.
        byte[] line = (sequenceNumber + " info " + info + '\n').getBytes(StandardCharsets.ISO_8859_1);
        channel.write(ByteBuffer.wrap(line));
    }

    private static void writeLine(FileChannel channel, String sequenceNumber, String type, int length, ByteBuffer data) throws IOException {
        byte[] header = (sequenceNumber + ' ' + type + ' ' + length + ' ').getBytes(StandardCharsets.ISO_8859_1);
        channel.write(new ByteBuffer[] { ByteBuffer.wrap(header), data, NEWLINE.duplicate() });
    }

    private static ByteBuffer hash(ByteBuffer buffer) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(buffer);
            return ByteBuffer.wrap(toHex(md.digest()).getBytes(StandardCharsets.ISO_8859_1));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] value) {
        return DatatypeConverter.printHexBinary(value);
    }
}
