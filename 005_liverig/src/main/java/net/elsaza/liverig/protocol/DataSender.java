/*
 * Frames data records as a length prefix, a sequence number, a four-byte metadata length, the
 * metadata and the data. It then credits the framed size to the source named in the metadata JSON
 * through a caller-supplied counter callback.
 */
package net.elsaza.liverig.protocol;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.elsaza.liverig.metadata.Metadata;
import net.elsaza.liverig.plugin.guava.base.Strings;

import org.jetbrains.annotations.NotNull;

class DataSender extends BaseSender {

    @NotNull
    private final IncPerSourceCounters incPerSourceCounters;

    DataSender(SenderConsumer output, @NotNull IncPerSourceCounters incPerSourceCounters) {
        super(output);
        this.incPerSourceCounters = incPerSourceCounters;
    }

    void sendData(SequenceNumber sequenceNumber, byte[] metadata, byte[] data, boolean push) {
        // 16 covers the 12-byte sequence number and the 4-byte metadata length; e.g. 100 bytes of
        // metadata and 1000 bytes of data give 1116.
        int length = 16 + metadata.length + data.length;
        PushableByteBuffer pbb = allocate(length);
        ByteBuffer buffer = pbb.buffer();
        sequenceNumber.toByteBuffer(buffer);
        buffer.putInt(metadata.length);
        buffer.put(metadata);
        buffer.put(data);
        finish(pbb, push);

        // This runs after the frame is handed off; 4 + length adds the length prefix, so the
        // example counts 1120.
        incPerSourceCounters.incPerSourceRealtimeCounters(source_name(metadata), 4 + length);
    }

    @NotNull
    private static String source_name(byte[] metadata) {
        // A parse failure or a missing source name yields the empty string, so counting never
        // stops the send.
        try {
            return Strings.nullToEmpty(Metadata.fromJson(new InputStreamReader(new ByteArrayInputStream(metadata), StandardCharsets.UTF_8)).source_name);
        } catch (Exception ignore) {
        }
        return "";
    }

    void sendResentLast(SequenceNumberRange range, SequenceNumber last) {
        // An empty buffer carries only the resend range and the last sequence marker as
        // attributes, and it is always pushed.
        PushableByteBuffer pbb = new PushableByteBuffer(0);
        pbb.setLastResendSequenceNumberRange(range);
        pbb.setLastResendSequenceNumber(last);
        finish(pbb, true);
    }

    @FunctionalInterface
    interface IncPerSourceCounters {
        void incPerSourceRealtimeCounters(@NotNull String sourceName, int amount);
    }
}
