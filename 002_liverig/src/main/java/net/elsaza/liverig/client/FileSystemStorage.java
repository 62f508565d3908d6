/*
 * Persists each event as two files, "<sequence>.meta" and "<sequence>.data", in an "int" or "ext"
 * subdirectory chosen by the internal flag, and moves them to "ack" once they may be forgotten.
 * Range retrieval, event counting and byte totals all work by listing these directories and
 * parsing sequence numbers from file names. Failures while storing, forgetting or measuring are
 * logged rather than thrown, so callers see no error.
 */
package net.elsaza.liverig.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import net.elsaza.liverig.protocol.SequenceNumber;
import net.elsaza.liverig.protocol.SequenceNumberRange;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemStorage implements Storage {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileSystemStorage.class);

    private final Path internalPath;
    private final Path externalPath;
    private final Path acknowledgedPath;

    /**
     * Files.createDirectory does not create parents, so the given path must already exist.
     */
    public FileSystemStorage(Path path) throws IOException {
        this.internalPath = path.resolve("int");
        this.externalPath = path.resolve("ext");
        this.acknowledgedPath = path.resolve("ack");

        createDirectory(internalPath);
        createDirectory(externalPath);
        createDirectory(acknowledgedPath);
    }

    /**
     * An already existing directory is accepted silently.
     */
    private static void createDirectory(Path dir) throws IOException {
        try {
            Files.createDirectory(dir);
            LOGGER.info("Created directory {}", dir);
        } catch (FileAlreadyExistsException ignored) {
        }
    }

    @Override
    public void store(Event event) {
        final SequenceNumber sequenceNumber = event.sequenceNumber();
        final Path path = event.internal() ? internalPath : externalPath;
        try {
            // Metadata is written before data. Retrieval and counting look only at .data files, so
            // an event whose data write failed is neither counted nor retrieved.
            store(path, sequenceNumber + ".meta", event.metadata());
            store(path, sequenceNumber + ".data", event.data());
        } catch (Exception e) {
            LOGGER.error("Error storing event {} to {}", sequenceNumber, path, e);
        }
    }

    private void store(Path path, String fileName, byte[] bytes) throws IOException {
        // CREATE_NEW fails if a file for this sequence number already exists, so stored events are
        // never overwritten. force(true) pushes content and file metadata to the device before
        // returning.
        try (FileChannel file = FileChannel.open(path.resolve(fileName), StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW)) {
            file.write(ByteBuffer.wrap(bytes));
            file.force(true);
        }
    }

    @Override
    public void retrieveRange(SequenceNumberRange range, EventCallback callback) throws CancelRetrieve, IOException {
        // External events are delivered before internal ones, and within a directory the order
        // follows the directory listing, so callbacks are not in sequence order.
        retrieveRange(false, range, callback);
        retrieveRange(true, range, callback);
    }

    private void retrieveRange(boolean internal, SequenceNumberRange range, EventCallback callback) throws CancelRetrieve, IOException {
        final Path path = internal ? internalPath : externalPath;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path, "*.data")) {
            for (Path entry : stream) {
                final SequenceNumber sequenceNumber;
                try {
                    // The sequence number is the name up to the first dot. Names whose prefix
                    // raises NumberFormatException are skipped, and other exceptions propagate.
                    sequenceNumber = SequenceNumber.fromString(entry.getFileName().toString().split("\\.")[0]);
                } catch (NumberFormatException ignored) {
                    continue;
                }

                // The range is half-open: begin is inclusive and end is exclusive.
                if (range.begin().compareTo(sequenceNumber) <= 0 && range.end().compareTo(sequenceNumber) > 0)
                    callback.event(retrieveOne(path, sequenceNumber, internal));
            }
        }
    }

    /**
     * Both files are read fully into memory; a missing .meta file makes Files.readAllBytes throw
     * out of retrieveRange.
     */
    private Event retrieveOne(Path path, SequenceNumber sequenceNumber, boolean internal) throws IOException {
        final Path metaPath = path.resolve(sequenceNumber + ".meta");
        final Path dataPath = path.resolve(sequenceNumber + ".data");
        return new Event(sequenceNumber, Files.readAllBytes(metaPath), Files.readAllBytes(dataPath), internal);
    }

    /**
     * Both directories are tried because the caller does not say which one holds the event; the
     * existence check skips the other.
     */
    @Override
    public void mayForget(SequenceNumber sequenceNumber) {
        mayForget(internalPath, sequenceNumber);
        mayForget(externalPath, sequenceNumber);
    }

    private void mayForget(Path path, SequenceNumber sequenceNumber) {
        try {
            if (Files.exists(path.resolve(sequenceNumber + ".data"))) {
                //TODO: just delete instead of moving?
                move(path, acknowledgedPath, sequenceNumber + ".meta");
                move(path, acknowledgedPath, sequenceNumber + ".data");
            }
        } catch (Exception e) {
            LOGGER.error("Error moving acknowledged event {} from {} to {}", sequenceNumber, path, acknowledgedPath, e);
        }
    }

    private void move(Path sourceDirectory, Path targetDirectory, String fileName) throws IOException {
        // ATOMIC_MOVE either moves the file in one step or throws; the caller logs the failure.
        Files.move(sourceDirectory.resolve(fileName), targetDirectory.resolve(fileName), StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    public long storageUsedEvents() {
        return storageUsedEvents(internalPath) + storageUsedEvents(externalPath);
    }

    /**
     * Only .data files are counted, so each stored event counts once. On a listing error the count
     * so far is returned.
     */
    private long storageUsedEvents(Path path) {
        long count = 0;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path, "*.data")) {
            for (Path ignored : stream) count++;
        } catch (Exception e) {
            LOGGER.error("Error listing directory {}", path, e);
        }
        return count;
    }

    @Override
    public long storageUsedBytes() {
        return storageUsedBytes(internalPath) + storageUsedBytes(externalPath);
    }

    /**
     * Sums the sizes of both .meta and .data files. An error stops the sum and returns what was
     * added so far.
     */
    public long storageUsedBytes(Path path) {
        long totalSize = 0;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path, "*.{meta,data}")) {
            for (Path entry : stream) totalSize += Files.size(entry);
        } catch (Exception e) {
            LOGGER.error("Error listing directory {}", path, e);
        }
        return totalSize;
    }
}
