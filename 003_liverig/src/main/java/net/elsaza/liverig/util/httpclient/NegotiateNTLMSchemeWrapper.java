/*
 * Runs an NTLM scheme under the Negotiate name. Challenge headers have their leading "Negotiate"
 * rewritten to "NTLM" before the inner scheme parses them. Authorization headers it produces get
 * the reverse rewrite. Every other query and all handshake state go to the wrapped scheme.
 */
package net.elsaza.liverig.util.httpclient;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.ContextAwareAuthScheme;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.message.BufferedHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;

class NegotiateNTLMSchemeWrapper implements ContextAwareAuthScheme {
    private final ContextAwareAuthScheme authScheme;

    NegotiateNTLMSchemeWrapper(ContextAwareAuthScheme authScheme) {
        this.authScheme = authScheme;
    }

    @Override
    public Header authenticate(final Credentials credentials, final HttpRequest request, final HttpContext context) throws AuthenticationException {
        return wrap(authScheme.authenticate(credentials, request, context));
    }

    @Override
    public void processChallenge(final Header header) throws MalformedChallengeException {
        authScheme.processChallenge(unwrap(header));
    }

    @Override
    public String getSchemeName() {
        // The inner scheme would report NTLM. Reporting Negotiate lets this scheme match the
        // server's Negotiate challenge.
        return "Negotiate";
    }

    @Override
    public String getParameter(final String name) {
        return authScheme.getParameter(name);
    }

    @Override
    public String getRealm() {
        return authScheme.getRealm();
    }

    @Override
    public boolean isConnectionBased() {
        // Passing this through keeps the multi-step NTLM handshake on one connection.
        return authScheme.isConnectionBased();
    }

    @Override
    public boolean isComplete() {
        return authScheme.isComplete();
    }

    @Override
    @Deprecated
    public Header authenticate(final Credentials credentials, final HttpRequest request) throws AuthenticationException {
        return wrap(authScheme.authenticate(credentials, request));
    }


    private static Header wrap(final Header h) {
        return replace(h, "NTLM", "Negotiate");
    }

    private static Header unwrap(final Header h) {
        return replace(h, "Negotiate", "NTLM");
    }

    private static Header replace(final Header h, final String from, final String to) {
        final String name = h.getName();
        final String value = h.getValue();
        // A header without the expected prefix cannot be rewritten, so it fails rather than
        // passing on a garbled value.
        if (!value.startsWith(from)) {
            throw new IllegalStateException("Unexpected authenticate header value");
        }
        // For example, "Authorization" with value "NTLM abc" becomes "Authorization: Negotiate
        // abc". The buffer is sized for exactly those characters.
        final String s = value.substring(from.length());
        final CharArrayBuffer b = new CharArrayBuffer(name.length() + ": ".length() + to.length() + s.length());
        b.append(name);
        // BufferedHeader splits the name from the value at the colon, so this separator is
        // required.
        b.append(": ");
        b.append(to);
        b.append(s);
        return new BufferedHeader(b);
    }
}
