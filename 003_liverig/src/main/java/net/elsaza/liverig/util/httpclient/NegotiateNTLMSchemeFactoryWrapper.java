/*
 * Fills the "Negotiate" slot of the auth registry. Each create() takes a new scheme from the
 * wrapped provider (NTLM by default) and wraps it so it answers under the Negotiate name.
 */
package net.elsaza.liverig.util.httpclient;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.ContextAwareAuthScheme;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.protocol.HttpContext;

class NegotiateNTLMSchemeFactoryWrapper implements AuthSchemeProvider {
    private final AuthSchemeProvider schemeFactory;

    NegotiateNTLMSchemeFactoryWrapper() {
        this(new NTLMSchemeFactory());
    }

    NegotiateNTLMSchemeFactoryWrapper(AuthSchemeProvider schemeFactory) {
        this.schemeFactory = schemeFactory;
    }

    @Override
    public AuthScheme create(HttpContext context) {
        // The wrapped provider must return a ContextAwareAuthScheme, or this cast throws
        // ClassCastException.
        return new NegotiateNTLMSchemeWrapper((ContextAwareAuthScheme) schemeFactory.create(context));
    }
}
