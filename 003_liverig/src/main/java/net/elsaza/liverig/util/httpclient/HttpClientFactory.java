/*
 * Builds Apache HttpClient builders preset with auth schemes, one credential set and one timeout.
 * The other static methods each take a builder, adjust it and return it, so calls can be chained
 * before build(). The SPNEGO slot holds the NTLM wrapper, so a server that offers "Negotiate" is
 * answered with an NTLM exchange under that name.
 */
package net.elsaza.liverig.util.httpclient;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Lookup;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

public class HttpClientFactory {

    public static HttpClientBuilder httpClientBuilder(String username, String password, int timeout_ms) {

        // Each key is the scheme name a server challenges with. Registering a provider under
        // SPNEGO makes the client try the wrapped NTLM scheme for "Negotiate" challenges.
        Lookup<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
                .register(AuthSchemes.BASIC, new BasicSchemeFactory())
                .register(AuthSchemes.DIGEST, new DigestSchemeFactory())
                .register(AuthSchemes.NTLM, new NTLMSchemeFactory())
                .register(AuthSchemes.SPNEGO, new NegotiateNTLMSchemeFactoryWrapper())
                .build();

        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers the same username and password to every host and realm. Workstation
        // and domain are left null, so any domain has to come from the username.
        credentialsProvider.setCredentials(AuthScope.ANY, new NTCredentials(username, password, null, null));

        // One value sets all three limits, each in milliseconds: waiting for a pooled connection,
        // opening the connection, and waiting for data on the socket.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(timeout_ms)
                .setConnectTimeout(timeout_ms)
                .setSocketTimeout(timeout_ms)
                .build();

        return HttpClients.custom()
                .setDefaultAuthSchemeRegistry(authSchemeRegistry)
                .setDefaultCredentialsProvider(credentialsProvider)
                .setDefaultRequestConfig(requestConfig);
    }

    public static HttpClientBuilder setUserAgent(HttpClientBuilder httpClientBuilder, String liveVersion, String pluginVersion) {
        // A null locale turns off localized formatting. For example, plugin "1.2", Live "3.4" and
        // Java "17" give "liverig/1.2 (Live/3.4; Java/17)".
        return httpClientBuilder.setUserAgent(String.format((Locale) null, "liverig/%s (Live/%s; Java/%s)", pluginVersion, liveVersion, System.getProperty("java.version")));
    }

    public static HttpClientBuilder trustAllCertificates(HttpClientBuilder httpClientBuilder) throws GeneralSecurityException {
        return httpClientBuilder.setSSLContext(trustAllCertificatesSSLContext());
    }

    public static SSLContext trustAllCertificatesSSLContext() throws GeneralSecurityException {
        return SSLContexts.custom()
                .loadTrustMaterial(new TrustAllStrategy())
                .build();
    }
}
