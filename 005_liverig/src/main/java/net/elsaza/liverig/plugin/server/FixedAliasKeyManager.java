/*
 * Wraps a JSSE key manager so that TLS picks one fixed alias on both the client and server side,
 * for sockets and for SSLEngines alike. Alias listings, certificate chains and private keys still
 * come from the wrapped manager. The fixed alias is then looked up there, so it has to name a key
 * entry in that manager.
 */
package net.elsaza.liverig.plugin.server;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import org.jetbrains.annotations.NotNull;

/**
 * Always chooses the configured alias, so the key store may hold other keys; everything else goes
 * to the wrapped key manager.
 */
class FixedAliasKeyManager extends X509ExtendedKeyManager {
    @NotNull
    private final X509ExtendedKeyManager delegate;
    @NotNull
    private final String alias;

    FixedAliasKeyManager(@NotNull X509ExtendedKeyManager delegate, @NotNull String alias) {
        this.delegate = delegate;
        this.alias = alias;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return delegate.getClientAliases(keyType, issuers);
    }

    /**
     * The offered key types and issuers are ignored, so no other alias is tried even when the
     * fixed one does not match them.
     */
    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return alias;
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return alias;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return delegate.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return alias;
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return alias;
    }

    /**
     * The parameter shadows the field, so these lookups use whatever alias the caller passes.
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return delegate.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return delegate.getPrivateKey(alias);
    }
}
