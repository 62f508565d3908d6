/*
 * Trust manager for the server side of TLS: every client certificate check returns without
 * inspecting the chain or auth type, while every server certificate check throws
 * CertificateException. All three pairs of overloads route to the two private helpers, and no
 * issuers are advertised.
 */
package net.elsaza.liverig.plugin.server;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

class ServerTrustManager extends X509ExtendedTrustManager {
    private void checkClientTrusted() { /* trust any client */ }
    /**
     * Throws with no message in every case, so this manager never accepts a server chain.
     */
    private void checkServerTrusted() throws CertificateException { throw new CertificateException(); }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        checkClientTrusted();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        checkServerTrusted();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        checkClientTrusted();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        checkServerTrusted();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        checkClientTrusted();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        checkServerTrusted();
    }

    /**
     * A fresh empty array, so no issuer list is offered during the handshake.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
