/*
 * Implements a read-only SOAP store endpoint. getFromStore hands the raw query string to the
 * TALVITROQuerier and returns its text as a TALVITROResult. AddToStore, DeleteFromStore and
 * UpdateInStore are logged and refused with fixed return codes. The capabilities document is read
 * and compacted once when the class loads, then returned as is by getCap, and getVersion returns a
 * fixed version string.
 */
package net.elsaza.liverig.plugin.talvitro;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.elsaza.liverig.talvitro.StoreSoapPortInterface;
import net.elsaza.liverig.talvitro.TALVITROBaseMsg;
import net.elsaza.liverig.talvitro.TALVITROException;
import net.elsaza.liverig.talvitro.TALVITROResult;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TALVITROStoreSoapPort implements StoreSoapPortInterface {

    private static final Logger LOGGER = LoggerFactory.getLogger(TALVITROStoreSoapPort.class);

    private static final String CAP_SERVER;

    static {
        try(Reader reader = new InputStreamReader(TALVITROStoreSoapPort.class.getResourceAsStream("capServer.xml"), StandardCharsets.UTF_8)) {
            // Removes whitespace between tags the same way as the client capabilities, so getCap
            // returns a single-line document.
            CAP_SERVER = CharStreams.toString(reader).trim().replaceAll(">\\s+<", "><");
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final TALVITROQuerier querier;

    TALVITROStoreSoapPort(@NotNull TALVITROQuerier querier) {
        this.querier = querier;
    }

    @Override
    public String addToStore(String type, String xml, String options, String capabilitiesIn) throws TALVITROException {
        LOGGER.warn("AddToStore attempt for {}", type);
        // Every add is refused with return code -199, whatever the type or content.
        throw new TALVITROException((short) -199);
    }

    @Override
    public void deleteFromStore(String type, String query, String options, String capabilitiesIn) throws TALVITROException {
        LOGGER.warn("DeleteFromStore attempt for {}", type);
        // Deletes are refused with return code -204, the same code that getFromStore uses for an
        // empty result.
        throw new TALVITROException((short) -204);
    }

    @Override
    public String getBaseMsg(short result) {
        LOGGER.warn("GetBaseMsg request for {}", result);
        // Passes any result code through to the message lookup without checking it.
        return TALVITROBaseMsg.getBaseMsg(result);
    }

    @Override
    public String getCap(String options) {
        LOGGER.info("GetCap request");
        return CAP_SERVER;
    }

    @Override
    public TALVITROResult getFromStore(String type, String query, String options, String capabilitiesIn) throws TALVITROException {
        LOGGER.info("GetFromStore for {}", type);
        String value;
        try {
            // Both catches only log and then rethrow the same exception. The second catch can only
            // receive unchecked exceptions, because query declares only TALVITROException.
            value = querier.query(query);
        } catch (TALVITROException e) {
            LOGGER.warn("TALVITRO Exception {} in query", e.getReturnValue(), e);
            throw e;
        } catch (Exception e) {
            LOGGER.warn("Exception in query", e);
            throw e;
        }
        // An empty answer is turned into return code -204 rather than returned as an empty result.
        if (value.isEmpty()) {
            throw new TALVITROException((short) -204);
        }
        return new TALVITROResult(value);
    }

    @Override
    public String getVersion() {
        LOGGER.info("GetVersion request");
        return "1.3.1.1";
    }

    @Override
    public void updateInStore(String type, String xml, String options, String capabilitiesIn) throws TALVITROException {
        LOGGER.warn("UpdateInStore attempt for {}", type);
        // Updates are refused with the same -204 code as deletes.
        throw new TALVITROException((short) -204);
    }

}
