/*
 * Caches objects as JSON files in a temporary directory made once per instance, with one file per
 * request type and request id. Every failure is swallowed: it is logged at debug level, and a read
 * then yields null instead of throwing. tryRead and tryWrite resolve a path through getPath, which
 * checks its arguments and creates the parent directory. They then hand off to the static read and
 * write methods, which share one Gson instance.
 */
package net.elsaza.liverig.plugin.collectors;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import com.google.common.base.Preconditions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectorBestEffortTemporaryCache {
    @NotNull
    private final Path root;
    private static final Gson gson = new Gson();
    private static final Logger LOGGER = LoggerFactory.getLogger(CollectorBestEffortTemporaryCache.class);

    /**
     * A SHA-256 digest is 32 bytes, which Base64-encode to 44 characters; keeping the first 21
     * characters leaves 126 bits of the hash as the file name.
     */
    private static final int KEY_LENGTH = 21;

    public CollectorBestEffortTemporaryCache(@NotNull Live live) throws Exception {
        root = live.system().newTempDirectory();
    }

    @Nullable
    public <T> T tryRead(@NotNull String requestType, @NotNull RemoteControlRequestId key, Class<T> clazz) {
        try {
            return read(getPath(requestType, key), clazz);
        } catch (Exception e) {
            LOGGER.debug("Error reading from cache, request type:{}, key:{}", requestType, key, e);
            return null;
        }
    }

    public <T> void tryWrite(@NotNull String requestType, @NotNull RemoteControlRequestId key, @NotNull T object) {
        try {
            write(getPath(requestType, key), object);
        } catch (Exception e) {
            LOGGER.debug("Error saving cache, request type:{}, key:{}", requestType, key, e);
        }
    }


    /**
     * Layout is root/requestType/hash(key JSON), with '/' in the hash replaced by '_'. The request type becomes a directory name, and
     * equal keys map to the same file.
     */
    @NotNull
    private Path getPath(@NotNull String requestType, @NotNull RemoteControlRequestId key) throws IOException {
        // Guava's checkArgument throws IllegalArgumentException; tryRead and tryWrite catch it, so
        // a bad key becomes a miss or a skipped write.
        Preconditions.checkArgument(key.isValid(), "Invalid Key %s", key);
        Preconditions.checkArgument(!requestType.isEmpty(), "Request Type shouldn't be empty");
        // The standard Base64 alphabet contains '/', which would otherwise add a directory level
        // inside the request-type folder.
        return ensure(root.resolve(requestType).resolve(hash(LiveJson.toJson(key)).replace('/', '_')));
    }

    /**
     * Called on reads as well as writes, so a lookup can create an empty request-type directory.
     */
    private Path ensure(Path resolve) throws IOException {
        Files.createDirectories(resolve.getParent());
        return resolve;
    }

    @Nullable
    private static synchronized <T> T read(@NotNull Path path, Class<T> clazz) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            return gson.fromJson(reader, clazz);
        }
    }

    private static synchronized <T> void write(@NotNull Path path, @NotNull T object) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(path)) {
            gson.toJson(object, writer);
        }
    }

    public static String hash(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(value.getBytes(StandardCharsets.UTF_8));
            // Base64 output is ASCII, so decoding it as ISO-8859-1 maps each byte to one char
            // before the first KEY_LENGTH chars are taken.
            return new String(Base64.getEncoder().encode(md.digest()), 0, KEY_LENGTH, StandardCharsets.ISO_8859_1);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

}
