/*
 * Persists per-peer sequence state in a directory. The "last" file holds the highest sequence
 * number seen, and the "pending" file holds a list of ranges that is used newest-first. Both are
 * loaded in the constructor, and every change rewrites its file at once. Public methods are
 * synchronized, so the in-memory state and the files change together under one lock.
 */
package net.elsaza.liverig.plugin.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.elsaza.liverig.protocol.SequenceNumber;
import net.elsaza.liverig.protocol.SequenceNumberRange;
import net.elsaza.liverig.util.SimpleAtomicStateFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PeerState {
    private static final Logger LOGGER = LoggerFactory.getLogger(PeerState.class);

    private final SimpleAtomicStateFile lastFile;
    private final SimpleAtomicStateFile pendingFile;

    private SequenceNumber last;
    private final Deque<SequenceNumberRange> pending;

    public PeerState(Path path) throws IOException {
        // Order matters: the directory must exist and be readable and writable before either state
        // file is loaded.
        createDirectory(path);
        checkPermissions(path);
        this.lastFile = new SimpleAtomicStateFile(path.resolve("last"), StandardCharsets.ISO_8859_1);
        this.pendingFile = new SimpleAtomicStateFile(path.resolve("pending"), StandardCharsets.ISO_8859_1);
        this.last = readLast();
        this.pending = readPending();
        LOGGER.info("Loaded peer state from {}, last={}, {} ranges pending", path, last, pending.size());
    }

    private static void createDirectory(Path dir) throws IOException {
        try {
            // Creates only the last path element, so a missing parent directory throws. An
            // existing directory is accepted silently.
            Files.createDirectory(dir);
            LOGGER.info("Created directory {}", dir);
        } catch (FileAlreadyExistsException ignored) {}

    }

    private static void checkPermissions(Path path) throws IOException {
        // Writes and reads a throwaway file, so a directory without read or write access fails
        // here with an IOException instead of at the first update.
        SimpleAtomicStateFile file = new SimpleAtomicStateFile(path.resolve("dummy"), StandardCharsets.ISO_8859_1);
        file.write("");
        file.read();
    }

    public synchronized SequenceNumber next() {
        // With no saved state, numbering starts at epoch 0, serial 0.
        if (last == null)
            return new SequenceNumber(0, 0);
        // Stays in the same epoch: after last (3, 41) this returns (3, 42). It does not change
        // last.
        return new SequenceNumber(last.epoch(), last.serial() + 1);
    }

    public synchronized void update(SequenceNumber sequenceNumber) throws IOException {
        // Only moves forward. An equal or older number is ignored and does not rewrite the file.
        if (last == null || last.compareTo(sequenceNumber) < 0) {
            last = sequenceNumber;
            writeLast(sequenceNumber);
        }
    }

    public synchronized SequenceNumberRange nextPending() {
        // Returns the most recently added range, or null when none is pending, so pending ranges
        // are handled last in, first out.
        return pending.peekLast();
    }

    public synchronized void addPending(SequenceNumberRange range) throws IOException {
        pending.addLast(range);
        writePending();
    }

    public synchronized void removePending(SequenceNumberRange range) throws IOException {
        // Removes the newest matching range. The file is rewritten even when nothing matched.
        pending.removeLastOccurrence(range);
        writePending();
    }

    private SequenceNumber readLast() throws IOException {
        try {
            String line = lastFile.read();
            // A file that exists but yields no line is treated as corrupt, which makes the
            // constructor fail.
            if (line == null)
                throw new IOException("State file corrupted");
            return SequenceNumber.fromString(line);
        } catch (NumberFormatException e) {
            throw new IOException(e);
        } catch (NoSuchFileException e) {
            // A missing file means a new peer, so last stays null and next() starts at (0, 0).
            return null;
        }
    }

    private void writeLast(SequenceNumber sequenceNumber) throws IOException {
        lastFile.write(sequenceNumber.toString());
    }

    private Deque<SequenceNumberRange> readPending() throws IOException {
        Deque<SequenceNumberRange> pending = new ArrayDeque<>();
        try {
            for (String line : pendingFile.readList()) {
                pending.add(SequenceNumberRange.fromString(line));
            }
            return pending;
        } catch (NumberFormatException e) {
            throw new IOException(e);
        } catch (NoSuchFileException e) {
            return pending;
        }
    }

    private void writePending() throws IOException {
        // Lines are written from first to last, and readPending appends them in the same order, so
        // a reload restores the same newest-last order.
        List<String> lines = new ArrayList<>(pending.size());
        for (SequenceNumberRange range : pending) {
            lines.add(range.toString());
        }
        pendingFile.writeList(lines);
    }
}
