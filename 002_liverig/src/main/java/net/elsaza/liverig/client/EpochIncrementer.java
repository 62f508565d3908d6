/*
 * Hands out a per-run epoch number kept in a file named "epoch" under the state directory.
 * getAndIncrementEpoch holds a StateLock on the directory while it reads the current value,
 * treating a missing file as 0, and writes that value plus one back. Successive calls therefore
 * return 0, 1, 2 and so on.
 */
package net.elsaza.liverig.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.elsaza.liverig.util.SimpleAtomicStateFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EpochIncrementer {
    private static final Logger LOGGER = LoggerFactory.getLogger(EpochIncrementer.class);

    private final Path statePath;
    private final SimpleAtomicStateFile epochFile;

    public EpochIncrementer(Path statePath) {
        this.statePath = statePath;
        // ISO-8859-1 is enough because only decimal digits are written.
        epochFile = new SimpleAtomicStateFile(statePath.resolve("epoch"), StandardCharsets.ISO_8859_1);
    }

    private void write(int epoch) throws IOException {
        LOGGER.info("write epoch {} to {} using {}", epoch, epochFile.path(), epochFile.tmpPath());
        epochFile.write(String.valueOf(epoch));
        LOGGER.info("wrote epoch {} to {}", epoch, epochFile.path());
    }

    /**
     * A negative stored value raises IllegalArgumentException; non-numeric text raises
     * NumberFormatException from parseInt.
     */
    private int read() throws IOException {
        final int epoch = Integer.parseInt(epochFile.read());
        if (epoch < 0)
            throw new IllegalArgumentException();
        return epoch;
    }

    public int getAndIncrementEpoch() throws IOException {
        try (StateLock stateLock = new StateLock(statePath)) {
            final int epoch;
            if (Files.notExists(epochFile.path()))
                epoch = 0;
            else
                epoch = read();
            // The next value is persisted before returning; for example, a file holding "4" yields
            // 4 and is left holding "5".
            write(epoch + 1);
            return epoch;
        }
    }
}
