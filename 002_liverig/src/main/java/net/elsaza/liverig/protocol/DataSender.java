/*
 * Frames outgoing data events as sequence number, a 4-byte metadata length, metadata and data, and
 * hands them to BaseSender's output. It records realtime byte totals per source, using the source
 * name read from the event's JSON metadata. It also emits empty buffers that carry only resend
 * markers.
 */
package net.elsaza.liverig.protocol;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.elsaza.liverig.metadata.Metadata;

import org.jetbrains.annotations.NotNull;

class DataSender extends BaseSender {
    @FunctionalInterface
    interface IncPerSourceCounters {
        void incPerSourceRealtimeCounters(@NotNull String source_name, int bytes);
    }
    @NotNull private final IncPerSourceCounters incPerSourceCounters;

    DataSender(SenderConsumer output, @NotNull IncPerSourceCounters incPerSourceCounters) {
        super(output);
        this.incPerSourceCounters = incPerSourceCounters;
    }

    void sendData(SequenceNumber sequenceNumber, byte[] metadata, byte[] data, boolean push) {
        // 16 bytes cover the sequence number and the metadata length field; e.g. 10 bytes of
        // metadata and 100 of data give 126, and the source counter is then credited 130.
        int length = 16 + metadata.length + data.length;
        PushableByteBuffer pbb = allocate(length);
        ByteBuffer buffer = pbb.buffer();
        sequenceNumber.toByteBuffer(buffer);
        buffer.putInt(metadata.length);
        buffer.put(metadata);
        buffer.put(data);
        finish(pbb, push);

        incPerSourceCounters.incPerSourceRealtimeCounters(source_name(metadata), 4 + length);
    }

    // Returns an empty name when the metadata cannot be parsed.
    @NotNull
    private static String source_name(byte[] metadata) {
        // Parse failures and a missing source_name both make the bytes count under the empty name;
        // the send itself has already happened.
        try {
            return Strings.nullToEmpty(
                Metadata.fromJson(new InputStreamReader(new ByteArrayInputStream(metadata), StandardCharsets.UTF_8)).source_name
            );
        } catch (Exception e) {
            return "";
        }
    }

    void sendResentLast(SequenceNumberRange range, SequenceNumber last) {
        PushableByteBuffer pbb = new PushableByteBuffer(0);
        pbb.setLastResendSequenceNumberRange(range);
        pbb.setLastResendSequenceNumber(last);
        finish(pbb, true);
    }
}
