/*
 * Checks HTTP Basic credentials on each inbound SOAP request of a JAX-WS endpoint. handleMessage
 * lets outbound messages pass and reads the request headers from the message context.
 * authorization() picks the Authorization value from those headers, and isAuthorized decodes it
 * and compares the password with what passwordOf gives for the user. On a failed check the handler
 * puts status 401 and a WWW-Authenticate challenge into the context, then throws. The realm and
 * the lookup function are fixed at construction and shared by every request the endpoint handles.
 */
package net.elsaza.liverig.talvitro;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.xml.namespace.QName;
import javax.xml.ws.Binding;
import javax.xml.ws.Endpoint;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.http.HTTPException;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks HTTP Basic credentials on every request a published endpoint receives. A request is let
 * through only when the password given equals passwordOf(username); passwordOf returns null for an
 * unknown user. Any other request is answered with status 401 and a challenge for the realm.
 */
public class BasicAuthenticationHandler implements SOAPHandler<SOAPMessageContext> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BasicAuthenticationHandler.class);
    /**
     * The prefix ends in a space and is matched without regard to case, so "basic " also passes
     * the first test in isAuthorized.
     */
    private static final String BASIC = "Basic ";

    private final String realm;
    private final Function<String, String> passwordOf;

    public BasicAuthenticationHandler(String realm, Function<String, String> passwordOf) {
        this.realm = realm;
        this.passwordOf = passwordOf;
    }

    /**
     * Must be called before the endpoint is published.
     */
    public void addToHandlerChainOf(Endpoint endpoint) {
        // The handler is appended after any already in the chain, and the changed list is written
        // back with setHandlerChain.
        Binding binding = endpoint.getBinding();
        @SuppressWarnings("rawtypes")
        List<Handler> chain = binding.getHandlerChain();
        chain.add(this);
        binding.setHandlerChain(chain);
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        // Replies leaving the endpoint are not checked; only requests are.
        if (Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)))
            return true;
        @SuppressWarnings("unchecked")
        Map<String, List<String>> headers = (Map<String, List<String>>) context.get(MessageContext.HTTP_REQUEST_HEADERS);
        // Missing headers or no Authorization header give a null value here, which isAuthorized
        // rejects, so such requests get the 401.
        if (isAuthorized(authorization(headers)))
            return true;
        context.put(MessageContext.HTTP_RESPONSE_CODE, 401);
        context.put(MessageContext.HTTP_RESPONSE_HEADERS, Collections.singletonMap("WWW-Authenticate",
                Collections.singletonList("Basic realm=\"" + realm + "\"")));
        // Throwing stops the request here; the code and challenge header put just above are the
        // parts of the reply the client sees.
        throw new HTTPException(401);
    }

    private boolean isAuthorized(@Nullable String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, BASIC, 0, BASIC.length()))
            return false;
        String credentials;
        try {
            // The text after the six-character prefix is trimmed before decoding, so extra spaces
            // between "Basic" and the credentials do no harm.
            credentials = new String(Base64.getDecoder().decode(authorization.substring(BASIC.length()).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Malformed Base64 is rejected without reaching the log line below.
            return false;
        }
        // The split is at the first colon, so "ann:a:b" gives user "ann" and password "a:b"; a
        // username cannot hold a colon.
        int colon = credentials.indexOf(':');
        if (colon < 0)
            return false;
        String username = credentials.substring(0, colon);
        String password = passwordOf.apply(username);
        // An unknown user (null from passwordOf) and a wrong password fail alike and reach the
        // same log line.
        if (password != null && password.equals(credentials.substring(colon + 1)))
            return true;
        // Only the username and realm are logged, never the password given.
        LOGGER.info("Rejected credentials of user {} for {}", username, realm);
        return false;
    }

    /**
     * Header names are matched without regard to case, as HTTP containers differ in how they
     * spell them.
     */
    @Nullable
    private static String authorization(@Nullable Map<String, List<String>> headers) {
        if (headers == null)
            return null;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // The first header whose name matches and whose list is not empty wins, and only the
            // first value in that list is used.
            if ("Authorization".equalsIgnoreCase(header.getKey()) && header.getValue() != null
                    && !header.getValue().isEmpty())
                return header.getValue().get(0);
        }
        return null;
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        // Faults pass along the chain without any check.
        return true;
    }

    @Override
    public void close(MessageContext context) {
    }

    @Override
    public Set<QName> getHeaders() {
        return Collections.emptySet();
    }
}
