/*
 * Adapts the store operations of a StoreSoapPortInterface to the SOAP port contract. Each
 * Short-returning operation checks that an implementation is present, delegates to it and fills
 * the Holder out-parameters. On success the supplemental message and any XML or capabilities
 * output are set, with null turned into an empty string. On an exception the outputs are cleared,
 * the exception message becomes the supplemental message and error chooses the return code.
 * wmlsGetBaseMsg and wmlsGetVersion have no try block, so their exceptions reach the caller,
 * including the one for a missing implementation.
 */
package net.elsaza.liverig.talvitro;

import javax.jws.WebService;
import javax.xml.ws.Holder;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talvitro.wsdl._120.StoreSoapPort;

/**
 * Wraps a StoreSoapPortInterface implementation as the TALVITRO store SOAP port, converting exceptions into
 * TALVITRO return values and supplemental messages.
 */
@WebService(targetNamespace = "http://www.talvitro.org/wsdl/120",
        serviceName = "WMLS",
        portName = "StoreSoapPort",
        wsdlLocation = "wsdl/talvitro-1.2.0.wsdl",
        endpointInterface = "org.talvitro.wsdl._120.StoreSoapPort")
public class StoreSoapPortService implements StoreSoapPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(StoreSoapPortService.class);
    private final StoreSoapPortInterface impl;

    /**
     * impl is final, so an instance made here never gets an implementation and every operation
     * fails checkState.
     */
    public StoreSoapPortService() {
        this(null);
    }

    public StoreSoapPortService(StoreSoapPortInterface impl) {
        this.impl = impl;
    }

    @Override
    public Short wmlsAddToStore(String wmLtypeIn, String xmLin, String optionsIn, String capabilitiesIn, Holder<String> suppMsgOut) {
        try {
            checkState();
            // The string that addToStore returns becomes the supplemental message rather than an
            // XML output, and the code is always SUCCESS.
            return success(suppMsgOut, impl.addToStore(wmLtypeIn, xmLin, optionsIn, capabilitiesIn));
        } catch (Exception e) {
            return error(e, suppMsgOut);
        }
    }

    @Override
    public Short wmlsDeleteFromStore(String wmLtypeIn, String queryIn, String optionsIn, String capabilitiesIn, Holder<String> suppMsgOut) {
        try {
            checkState();
            impl.deleteFromStore(wmLtypeIn, queryIn, optionsIn, capabilitiesIn);
            return success(suppMsgOut);
        } catch (Exception e) {
            return error(e, suppMsgOut);
        }
    }

    @Override
    public String wmlsGetBaseMsg(short returnValueIn) {
        checkState();
        return impl.getBaseMsg(returnValueIn);
    }

    @Override
    public Short wmlsGetCap(String optionsIn, Holder<String> capabilitiesOut, Holder<String> suppMsgOut) {
        try {
            checkState();
            // The capabilities text goes to capabilitiesOut, and the supplemental message is set
            // to empty.
            return success(suppMsgOut, capabilitiesOut, impl.getCap(optionsIn));
        } catch (Exception e) {
            return error(e, suppMsgOut, capabilitiesOut);
        }
    }

    @Override
    public Short wmlsGetFromStore(String wmLtypeIn, String queryIn, String optionsIn, String capabilitiesIn, Holder<String> xmLout, Holder<String> suppMsgOut) {
        try {
            checkState();
            // The fetched XML goes to xmLout, and a null XML becomes an empty string.
            return success(suppMsgOut, xmLout, impl.getFromStore(wmLtypeIn, queryIn, optionsIn, capabilitiesIn));
        } catch (Exception e) {
            return error(e, suppMsgOut, xmLout);
        }
    }

    @Override
    public String wmlsGetVersion() {
        checkState();
        return impl.getVersion();
    }

    @Override
    public Short wmlsUpdateInStore(String wmLtypeIn, String xmLin, String optionsIn, String capabilitiesIn, Holder<String> suppMsgOut) {
        try {
            checkState();
            impl.updateInStore(wmLtypeIn, xmLin, optionsIn, capabilitiesIn);
            return success(suppMsgOut);
        } catch (Exception e) {
            return error(e, suppMsgOut);
        }
    }

    /**
     * Guava's checkState throws IllegalStateException here; inside the try blocks, error catches
     * it and reports it as -999 with a logged stack trace.
     */
    private void checkState() {
        Preconditions.checkState(impl != null, "Using default initialized StoreSoapPortService");
    }

    /**
     * The result code comes from the TALVITROResult, so a TRUNCATED result is passed through instead
     * of being flattened to SUCCESS.
     */
    private static short success(Holder<String> suppMsgOut, Holder<String> out, TALVITROResult value) {
        success(suppMsgOut, out, value.getXml());
        return value.getResult();
    }

    /**
     * A null output becomes an empty string, and the supplemental message is cleared to empty.
     */
    private static short success(Holder<String> suppMsgOut, Holder<String> out, String value) {
        out.value = Strings.nullToEmpty(value);
        return success(suppMsgOut);
    }

    private static short success(Holder<String> suppMsgOut, String value) {
        suppMsgOut.value = Strings.nullToEmpty(value);
        return TALVITROResult.SUCCESS;
    }

    private static short success(Holder<String> suppMsgOut) {
        return success(suppMsgOut, "");
    }

    /**
     * Output holders are emptied on failure so that no partial or stale value goes back alongside
     * an error code.
     */
    private static short error(Throwable t, Holder<String> suppMsgOut, Holder<String> out) {
        out.value = "";
        return error(t, suppMsgOut);
    }

    private static short error(Throwable t, Holder<String> suppMsgOut) {
        // An exception with a null message gives an empty supplemental message; for example, a
        // NullPointerException without text yields "" and code -999.
        suppMsgOut.value = Strings.nullToEmpty(t.getMessage());
        log(t);
        // A TALVITROException carries its own return code; anything else maps to -999, the generic
        // failure code.
        return t instanceof TALVITROException ? ((TALVITROException) t).getReturnValue() : (short) -999;
    }

    /**
     * Expected TALVITRO failures are not logged; only foreign exceptions and TALVITROExceptions using
     * the generic -999 code are logged with a stack trace.
     */
    private static void log(Throwable t) {
        if (!(t instanceof TALVITROException) || (((TALVITROException) t).getReturnValue() == -999))
            LOGGER.error("Unexpected exception", t);
    }
}
