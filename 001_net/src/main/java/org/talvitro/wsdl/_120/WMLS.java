/*
 * Builds a JAX-WS client Service bound to a WSDL bundled on the classpath and hands out
 * StoreSoapPort proxies. The static initializer looks the resource up once. If it is missing, the
 * initializer stores an exception instead of throwing it. Constructors without a URL throw that
 * exception, while constructors taking an explicit URL skip the bundled file.
 */
package org.talvitro.wsdl._120;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "WMLS",
                  wsdlLocation = "/wsdl/talvitro-1.2.0.wsdl",
                  targetNamespace = "http://www.talvitro.org/wsdl/120")
public class WMLS extends Service {

    /**
     * Null when the classpath lookup fails.
     */
    private final static URL WMLS_WSDL_LOCATION;

    /**
     * Kept rather than thrown, so class loading still succeeds and constructors given their own
     * URL keep working.
     */
    private final static WebServiceException WMLS_EXCEPTION;
    private final static QName WMLS_QNAME = new QName("http://www.talvitro.org/wsdl/120", "WMLS");

    static {
        // The leading slash resolves from the classpath root, not this class's package.
        WMLS_WSDL_LOCATION = WMLS.class.getResource("/wsdl/talvitro-1.2.0.wsdl");
        WebServiceException e = null;
        if (WMLS_WSDL_LOCATION == null) {
            e = new WebServiceException(
                    "Cannot find '/wsdl/talvitro-1.2.0.wsdl' wsdl. Place the resource correctly in the classpath.");
        }
        WMLS_EXCEPTION = e;
    }

    public WMLS() {
        // Fails here, before the Service is built, when the bundled WSDL is absent.
        super(__getWsdlLocation(), WMLS_QNAME);
    }

    public WMLS(WebServiceFeature... features) {
        super(__getWsdlLocation(), WMLS_QNAME, features);
    }

    /**
     * Uses the caller's WSDL but still the fixed service QName, which must exist in that document.
     */
    public WMLS(URL wsdlLocation) {
        super(wsdlLocation, WMLS_QNAME);
    }

    public WMLS(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, WMLS_QNAME, features);
    }

    public WMLS(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public WMLS(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    @WebEndpoint(name = "StoreSoapPort")
    public StoreSoapPort getStoreSoapPort() {
        // The port QName must match a port in the WSDL, or getPort fails. A new proxy is created
        // on each call.
        return super.getPort(new QName("http://www.talvitro.org/wsdl/120", "StoreSoapPort"),
                StoreSoapPort.class);
    }

    @WebEndpoint(name = "StoreSoapPort")
    public StoreSoapPort getStoreSoapPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.talvitro.org/wsdl/120", "StoreSoapPort"),
                StoreSoapPort.class, features);
    }

    // Fails with the stored exception when the bundled WSDL was not found on the classpath
    private static URL __getWsdlLocation() {
        if (WMLS_EXCEPTION != null) {
            // The same instance is thrown every time. Its stack trace points at the static
            // initializer, not at the failing caller.
            throw WMLS_EXCEPTION;
        }
        return WMLS_WSDL_LOCATION;
    }

}
