package net.elsaza.liverig.talvitro;

import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceException;

import org.talvitro.wsdl._120.StoreSoapPort;

/**
 * Calls the WMLS operations of a store port and turns their return codes into results or
 * exceptions. The client capabilities are sent with every call that takes them.
 */
public class StoreSoapPortClient {

    private final StoreSoapPort port;
    private final String capabilities;

    public StoreSoapPortClient(StoreSoapPort port, String capabilities) {
        this.port = port;
        this.capabilities = capabilities;
    }

    public StoreSoapPort getPort() {
        return port;
    }

    /**
     * Returns the server capabilities document.
     */
    public String getCap(String options) throws WebServiceException, TALVITROException {
        Holder<String> capabilitiesOut = new Holder<>();
        Holder<String> suppMsgOut = new Holder<>();
        Short result = port.wmlsGetCap(options, capabilitiesOut, suppMsgOut);
        check(result, suppMsgOut, null);
        return capabilitiesOut.value;
    }

    /**
     * A failure keeps the XML the server sent along with it, in the TALVITRORawException.
     */
    public TALVITROResult getFromStore(String type, String query, String options)
            throws WebServiceException, TALVITROException {
        Holder<String> xmlOut = new Holder<>();
        Holder<String> suppMsgOut = new Holder<>();
        Short result = port.wmlsGetFromStore(type, query, options, capabilities, xmlOut, suppMsgOut);
        check(result, suppMsgOut, xmlOut.value);
        return new TALVITROResult(result, xmlOut.value);
    }

    public void updateInStore(String type, String xml, String options) throws WebServiceException, TALVITROException {
        Holder<String> suppMsgOut = new Holder<>();
        Short result = port.wmlsUpdateInStore(type, xml, options, capabilities, suppMsgOut);
        check(result, suppMsgOut, null);
    }

    /**
     * A negative code is a failure. A reply without a result part comes back as null and counts as
     * an unknown program error.
     */
    private static void check(Short result, Holder<String> suppMsgOut, String raw) throws TALVITROException {
        if (result == null)
            throw new TALVITROException(TALVITROException.UNKNOWN_PROGRAM_ERROR, "No result in reply");
        if (result < 0)
            throw new TALVITRORawException(result, suppMsgOut.value, raw);
    }
}
