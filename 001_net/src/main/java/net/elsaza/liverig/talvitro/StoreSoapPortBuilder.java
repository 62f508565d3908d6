package net.elsaza.liverig.talvitro;

import com.sun.xml.ws.developer.JAXWSProperties;

import java.util.Map;

import javax.xml.ws.BindingProvider;

import org.jetbrains.annotations.Nullable;
import org.talvitro.wsdl._120.StoreSoapPort;
import org.talvitro.wsdl._120.WMLS;

/**
 * Builds a StoreSoapPort proxy for one store address. Settings left unset keep the defaults of the
 * JAX-WS runtime; timeouts are in milliseconds.
 */
public class StoreSoapPortBuilder {

    @Nullable
    private String endpointAddress;
    @Nullable
    private String username;
    @Nullable
    private String password;
    @Nullable
    private Integer connectTimeout;
    @Nullable
    private Integer requestTimeout;

    public StoreSoapPortBuilder endpointAddress(String endpointAddress) {
        this.endpointAddress = endpointAddress;
        return this;
    }

    /**
     * The credentials are sent with HTTP Basic authentication.
     */
    public StoreSoapPortBuilder authentication(String username, String password) {
        this.username = username;
        this.password = password;
        return this;
    }

    public StoreSoapPortBuilder connectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public StoreSoapPortBuilder requestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
        return this;
    }

    /**
     * Each call makes a new proxy from the WSDL bundled on the classpath.
     */
    public StoreSoapPort getPort() {
        StoreSoapPort port = new WMLS().getStoreSoapPort();
        Map<String, Object> context = ((BindingProvider) port).getRequestContext();
        if (endpointAddress != null)
            context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpointAddress);
        if (username != null) {
            context.put(BindingProvider.USERNAME_PROPERTY, username);
            context.put(BindingProvider.PASSWORD_PROPERTY, password);
        }
        if (connectTimeout != null)
            context.put(JAXWSProperties.CONNECT_TIMEOUT, connectTimeout);
        if (requestTimeout != null)
            context.put(JAXWSProperties.REQUEST_TIMEOUT, requestTimeout);
        return port;
    }
}
