/*
 * Post-processes a decoded store object. When its data object says the content is gzip, the data
 * bytes are inflated and stored back as UTF-8 text, and the encoding field is replaced by the
 * resource's content type. Other encodings, and bodies without a data object, pass through
 * unchanged. The latch is counted down once at the end of parse.
 */
package net.elsaza.liverig.talvitro.etp.processor;

import Energistics.Datatypes.MessageHeader;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.utils.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetObjectMessageProcessor extends ETPMessageProcessor<MessageHeader, Energistics.Protocol.Store.Object> {

    private static final Logger LOGGER = LoggerFactory.getLogger(GetObjectMessageProcessor.class);

    @Override
    public Energistics.Protocol.Store.Object parse(@NotNull CountDownLatch messageLatch, @NotNull MessageHeader header, @Nullable Energistics.Protocol.Store.Object body) {
        // Fields are read only when both the body and its data object are present.
        if (body != null && body.getDataObject() != null){
            LOGGER.debug("Returning body: {} {} {}",
                    body.getDataObject().getResource().getUri(),
                    body.getDataObject().getContentEncoding(),
                    body.getDataObject().getResource().getContentType());

            // This is an exact, case-sensitive match on "gzip"; any other encoding leaves the
            // bytes as received.
            if (body.getDataObject().getContentEncoding().toString().equals("gzip")) {
                String unzipedXml = decompress(body.getDataObject().getData().array());
                // If decompression fails, decompress returns null and the body keeps its
                // compressed bytes and gzip encoding.
                if (unzipedXml != null) {
                    body.getDataObject().setData(ByteBuffer.wrap(unzipedXml.getBytes(StandardCharsets.UTF_8)));
                    // The encoding field now holds the content type, so the gzip test no longer
                    // matches if the same body is processed again.
                    body.getDataObject().setContentEncoding(body.getDataObject().getResource().getContentType());
                }
            }
        }
        messageLatch.countDown();
        return body;
    }

    /**
     * Reads the whole gzip stream into memory and decodes it as UTF-8. Any exception, such as
     * input that is not gzip, is logged and reported as null.
     */
    private String decompress(byte[] compressed) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
            try (GZIPInputStream gis = new GZIPInputStream(bis)) {
                byte[] bytes = IOUtils.toByteArray(gis);
                return new String(bytes, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            LOGGER.error("Fail to decompress", e);
        }
        return null;
    }
}
