/*
 * Holds an exclusive lock on the file named lock inside a state directory, creating the file if
 * needed, until close releases the lock and then closes the channel.
 */
package net.elsaza.liverig.client;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

class StateLock implements Closeable {
    private final FileChannel channel;
    private final FileLock lock;

    public StateLock(Path statePath) throws IOException {
        channel = FileChannel.open(statePath.resolve("lock"), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        try {
            // lock() blocks until the lock is granted; on failure the channel is closed before
            // rethrowing.
            lock = channel.lock();
        } catch (Throwable t) {
            channel.close();
            throw t;
        }
    }

    @Override
    public void close() throws IOException {
        lock.release();
        channel.close();
    }
}
