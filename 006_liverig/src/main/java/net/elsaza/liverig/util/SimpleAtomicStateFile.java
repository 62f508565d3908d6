/*
 * Reads and writes a small line-based state file so that a reader sees either the old contents or
 * the complete new ones. Writes go to a sibling ".tmp" file, are flushed and forced to storage,
 * and are then moved atomically over the target. An optional process-wide registry, set through
 * the static setter, learns each path as instances are constructed. Instances created before the
 * registry is set are not reported.
 */
package net.elsaza.liverig.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;

public class SimpleAtomicStateFile {

    private final Path path;
    private final Path tmpPath;
    private final Charset charset;

    private static volatile SimpleAtomicStateFileRegistry REGISTRY;

    public SimpleAtomicStateFile(Path path, Charset charset) {
        this.path = path;
        // For "state" this is "state.tmp" in the same directory, which keeps the final move within
        // one directory, as ATOMIC_MOVE needs.
        this.tmpPath = path.resolveSibling(path.getFileName() + ".tmp");
        this.charset = charset;

        // The volatile field is read once into a local, so a concurrent setter cannot swap it
        // between the null check and the call.
        final SimpleAtomicStateFileRegistry registry = REGISTRY;
        if (registry != null) {
            registry.register(path);
        }
    }

    public Path path() {
        return path;
    }

    public Path tmpPath() {
        return tmpPath;
    }

    public String read() throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(path, charset)) {
            // Returns only the first line, or null for an empty file.
            return reader.readLine();
        }
    }

    public void write(String data) throws IOException {
        writeList(Collections.singletonList(data));
    }

    public List<String> readList() throws IOException {
        return Files.readAllLines(path, charset);
    }

    public void writeList(Iterable<String> data) throws IOException {
        try (FileChannel file = FileChannel.open(tmpPath, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(Channels.newOutputStream(file), charset))) {
            for (String entry : data) {
                writer.write(entry);
                writer.write('\n');
            }
            writer.flush();
            // Forcing content and metadata to storage before the rename means a crash after the
            // move cannot leave the new name pointing at unwritten data.
            file.force(true);
        }
        // ATOMIC_MOVE throws AtomicMoveNotSupportedException where the file system cannot rename
        // atomically.
        Files.move(tmpPath, path, StandardCopyOption.ATOMIC_MOVE);
    }

    public void deleteIfExists() throws IOException {
        // Removes only the main file; a leftover ".tmp" file stays.
        Files.deleteIfExists(path);
    }

    public static void setSimpleAtomicStateFileRegistry(SimpleAtomicStateFileRegistry registry) {
        REGISTRY = registry;
    }

}
