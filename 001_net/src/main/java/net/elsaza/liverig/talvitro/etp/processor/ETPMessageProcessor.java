/*
 * Base for turning one Avro-encoded message into its typed body: process reads the header and then
 * the body from the same byte stream, passes both to a subclass's parse, and returns what parse
 * returns. The concrete header and body classes come from the subclass's generic arguments. The
 * caller's CountDownLatch is shared with parse, which decides when to count it down. On any
 * decoding failure, process counts it down itself and returns null.
 */
package net.elsaza.liverig.talvitro.etp.processor;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.CountDownLatch;

import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificRecord;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ETPMessageProcessor<HEADER extends SpecificRecord, BODY extends SpecificRecord> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ETPMessageProcessor.class);

    /**
     * Reads the type arguments of the direct superclass. It works only for a class that extends
     * this one directly with concrete type arguments; a deeper subclass would make the cast fail.
     */
    private Class<HEADER> getHeaderClass(){
        Type type = getClass().getGenericSuperclass();
        ParameterizedType paramType = (ParameterizedType) type;
        return (Class<HEADER>) paramType.getActualTypeArguments()[0];
    }

    private Class<BODY> getBodyClass(){
        Type type = getClass().getGenericSuperclass();
        ParameterizedType paramType = (ParameterizedType) type;
        return (Class<BODY>) paramType.getActualTypeArguments()[1];
    }

    public long getDefaultTimeout(){
        return 10L;
    }

    /**
     * Each subclass decides here whether and when the latch is counted down.
     */
    abstract BODY parse(@NotNull CountDownLatch messageLatch, @NotNull HEADER header, @NotNull BODY body);

    public BODY process(@NotNull CountDownLatch messageLatch, @NotNull byte[] bytes) throws Exception {
        // These are fresh empty records from the no-argument constructors. Because they are
        // created before the try, an exception here leaves process without counting the latch
        // down.
        HEADER header = getHeaderClass().newInstance();
        BODY body = getBodyClass().newInstance();
        try {
            // A single decoder runs over the whole array, so the body read continues at the byte
            // where the header ended.
            final BinaryDecoder binaryDecoder = DecoderFactory.get().binaryDecoder(bytes, null);
            SpecificDatumReader headerWriter = new SpecificDatumReader(header.getSchema());
            headerWriter.read(header, binaryDecoder);
            // Subclasses may override tryRead to skip reading the body and keep the empty record.
            body = tryRead(body, binaryDecoder);
            LOGGER.debug("Received message: \n{}\n{} ", header, body);
            return parse(messageLatch, header, body);
        } catch (Exception e) {
            LOGGER.error("{} FAIL:\n{}\n{}", this.getClass().getSimpleName(), header, body, e);
            // Releasing the latch here means a waiting caller wakes on a failed message and gets
            // null instead of waiting out its timeout.
            messageLatch.countDown();
            return null;
        }
    }

    protected BODY tryRead(@NotNull BODY body, @NotNull BinaryDecoder binaryDecoder) throws Exception {
        SpecificDatumReader bodyWriter = new SpecificDatumReader(body.getSchema());
        bodyWriter.read(body, binaryDecoder);
        return body;
    }
}
