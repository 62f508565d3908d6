package net.elsaza.liverig.util.httpclient;

import net.elsaza.liverig.plugin.apache.http.auth.AuthScheme;
import net.elsaza.liverig.plugin.apache.http.auth.AuthSchemeProvider;
import net.elsaza.liverig.plugin.apache.http.auth.ContextAwareAuthScheme;
import net.elsaza.liverig.plugin.apache.http.impl.auth.NTLMSchemeFactory;
import net.elsaza.liverig.plugin.apache.http.protocol.HttpContext;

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
        return new NegotiateNTLMSchemeWrapper((ContextAwareAuthScheme) schemeFactory.create(context));
    }
}
