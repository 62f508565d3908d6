/*
 * Holds the liverig server input's settings as bound fields and turns them into a running
 * listener. Getters fill unset values from defaults, several of them through
 * Default.positive_or_default, so callers get a number even when configuration leaves a field out.
 * create wires the pieces in a fixed order: a ServerReporter, an EventProcessor that reports
 * through it, an optional key store whose certificate fingerprint is registered and from which a
 * TLS context is built, a ServerConfiguration holding this object, and finally a Server handed to
 * the live instance. test repeats only the key store and TLS steps so that configuration errors
 * surface early. Peer carries per-client settings, stored in peers under each instance name.
 */
package net.elsaza.liverig.plugin.server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;

import net.elsaza.live.ElementHandle;
import net.elsaza.live.ElementState;
import net.elsaza.live.EventLobby;
import net.elsaza.live.ExtensionConfig;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.ExtensionRole;
import net.elsaza.live.PrefixedLive;
import net.elsaza.live.ValidationBuilder;
import com.google.common.base.Strings;
import net.elsaza.liverig.protocol.Util;
import net.elsaza.liverig.server.Server;
import net.elsaza.liverig.util.Default;
import net.elsaza.pipes.util.Escapes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerExtensionConfig implements ExtensionConfig {
    public static final String PROGRAM_NAME = "liverig-server";
    /**
     * Used only when listen_backlog is null; unlike the executor settings, an explicit zero or
     * negative backlog is passed through unchanged.
     */
    private static final int DEFAULT_LISTEN_BACKLOG = 0;
    private static final boolean DEFAULT_COMPRESSION = true;
    private static final long DEFAULT_HELLO_TIMEOUT = 30_000;
    private static final int DEFAULT_EXECUTOR_THREADS = 8;
    private static final int DEFAULT_EXECUTOR_QUEUE_SIZE = 16;
    private static final int DEFAULT_EXECUTOR_CORE_POOL_SIZE = 4;
    /**
     * Multiplied by the number of configured peers to derive the default overall connection limit.
     */
    private static final int DEFAULT_CONNECTION_LIMIT_PER_PEER = 3;

    /**
     * Each of these is applied only when the matching ssl field is null, so an explicitly empty
     * value is kept as given.
     */
    public static final String DEFAULT_SSL_STORETYPE = "PKCS12";
    public static final String DEFAULT_SSL_STOREPASS = "liverig";
    public static final String DEFAULT_SSL_KEYALIAS = "liverig";
    public static final String DEFAULT_SSL_KEYPASS = "liverig";

    private String listen_address;
    private Integer listen_port;
    private Integer listen_backlog;
    /**
     * Starts empty so peers(), peer() and connection_limit() work when no peers are configured;
     * keys are peer instance names.
     */
    private Map<String, Peer> peers = Collections.emptyMap();
    private Boolean compression;
    private Long hello_timeout;
    private Integer executor_threads;
    private Integer executor_queue_size;
    private Integer executor_core_pool_size;
    private Integer connection_limit;
    /**
     * Event type for ServerReporter events unless configuration overrides it.
     */
    private String server_report_event_type = "liverig_server_event";
    /**
     * Directory under which each peer's PeerState is kept; validate marks it as required.
     */
    private String state_path;
    /**
     * Path of the key store file; when null or empty no TLS material is loaded and keyStore()
     * returns null.
     */
    private String sslKeyStore;
    private String sslStoreType;
    private String sslStorePass;
    private String sslKeyAlias;
    private String sslKeyPass;

    public String listen_address() {
        return listen_address;
    }

    /**
     * Unboxing means a missing listen_port throws NullPointerException; validate reports the port
     * as required.
     */
    public int listen_port() {
        return listen_port;
    }

    public int listen_backlog() {
        return listen_backlog != null ? listen_backlog : DEFAULT_LISTEN_BACKLOG;
    }

    /**
     * Without listen_address the socket uses the wildcard address on listen_port; with one, the
     * host name is resolved as the address is built.
     */
    public InetSocketAddress listenSocketAddress() {
        if (listen_address == null)
            return new InetSocketAddress(listen_port);
        return new InetSocketAddress(listen_address, listen_port);
    }

    /**
     * Read-only view of the configured instance names.
     */
    public Set<String> peers() {
        return Collections.unmodifiableSet(peers.keySet());
    }

    public Peer peer(String instance) {
        return peers.get(instance);
    }

    /**
     * The instance name is escaped with Escapes.safeIdentifier before being resolved as a child of
     * state_path, giving each peer its own state location.
     */
    public PeerState peerState(String instance) throws IOException {
        return new PeerState(Paths.get(state_path).resolve(Escapes.safeIdentifier(instance)));
    }

    String state_path() {
        return state_path;
    }

    public boolean compression() {
        return compression != null ? compression : DEFAULT_COMPRESSION;
    }

    public long hello_timeout() {
        return Default.positive_or_default(hello_timeout, DEFAULT_HELLO_TIMEOUT);
    }

    public int executor_threads() {
        return Default.positive_or_default(executor_threads, DEFAULT_EXECUTOR_THREADS);
    }

    public int executor_queue_size() {
        return Default.positive_or_default(executor_queue_size, DEFAULT_EXECUTOR_QUEUE_SIZE);
    }

    public int executor_core_pool_size() {
        return Default.positive_or_default(executor_core_pool_size, DEFAULT_EXECUTOR_CORE_POOL_SIZE);
    }

    /**
     * Without an explicit positive limit the default scales with the peers: three configured peers
     * give 3 * 3 = 9, and no peers give 0.
     */
    public int connection_limit() {
        return Default.positive_or_default(connection_limit, peers.size() * DEFAULT_CONNECTION_LIMIT_PER_PEER);
    }

    /**
     * One alias serves both the fingerprint lookup and TLS key selection, so both read the same
     * key store entry.
     */
    @NotNull
    private String sslKeyAlias() {
        return sslKeyAlias != null ? sslKeyAlias : DEFAULT_SSL_KEYALIAS;
    }

    /**
     * Returns null when no key store path is set, which makes publicKeyFingerprint and sslContext
     * return null too. Otherwise the file is loaded with the configured or default type and store
     * password; try-with-resources closes the stream even when loading fails, and load errors
     * propagate as IOException or GeneralSecurityException.
     */
    @Nullable
    KeyStore keyStore() throws IOException, GeneralSecurityException {
        if (Strings.isNullOrEmpty(sslKeyStore))
            return null;
        KeyStore keyStore = KeyStore.getInstance(sslStoreType != null ? sslStoreType : DEFAULT_SSL_STORETYPE);
        try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(Paths.get(sslKeyStore)))) {
            keyStore.load(inputStream,
                    (sslStorePass != null ? sslStorePass : DEFAULT_SSL_STOREPASS).toCharArray());
        }
        return keyStore;
    }

    /**
     * Fingerprint of the certificate stored under the configured alias, computed by
     * Util.publicKeyFingerprint; null when there is no store or no certificate at that alias.
     */
    @Nullable
    String publicKeyFingerprint(@Nullable KeyStore keyStore) throws KeyStoreException {
        if (keyStore == null)
            return null;
        Certificate certificate = keyStore.getCertificate(sslKeyAlias());
        if (certificate == null)
            return null;
        return Util.publicKeyFingerprint(certificate);
    }

    /**
     * Builds a TLS context from the key store, or returns null without one. The alias must exist
     * and hold a key entry; otherwise a CertificateException is thrown before any key manager is
     * created.
     */
    @Nullable
    private SSLContext sslContext(@Nullable KeyStore keyStore) throws GeneralSecurityException {
        if (keyStore == null)
            return null;
        String sslKeyAlias = sslKeyAlias();
        if (!keyStore.containsAlias(sslKeyAlias)
                || !keyStore.isKeyEntry(sslKeyAlias))
            throw new CertificateException("KeyStore does not contain key for alias " + sslKeyAlias);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key password is separate from the store password, and each falls back to its own
        // default.
        kmf.init(keyStore, (sslKeyPass != null ? sslKeyPass : DEFAULT_SSL_KEYPASS).toCharArray());

        // Every X509ExtendedKeyManager from the factory is wrapped in FixedAliasKeyManager along
        // with the configured alias; key managers of other types pass through unchanged.
        KeyManager[] keyManagers = Arrays.stream(kmf.getKeyManagers())
                .map(km -> km instanceof X509ExtendedKeyManager
                        ? new FixedAliasKeyManager((X509ExtendedKeyManager) km, sslKeyAlias)
                        : km)
                .toArray(KeyManager[]::new);
        // Peer certificates are judged by ServerTrustManager instead of the platform's default
        // trust store.
        TrustManager trustManager = new ServerTrustManager();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the context use its default source of randomness.
        sslContext.init(keyManagers, new TrustManager[] { trustManager }, null);
        return sslContext;
    }

    /**
     * The summary is just the listen address, built the same way as in listenSocketAddress.
     */
    public String summarize() {
        return listenSocketAddress().toString();
    }

    public Set<ExtensionRole> roles() {
        return Collections.singleton(ExtensionRole.INPUT);
    }

    /**
     * Only listen_port and state_path are mandatory; the port is turned into text because
     * requiredValue is given a string here.
     */
    public ValidationBuilder validate(ValidationBuilder validation) {
        return validation
                .requiredValue(listen_port != null ? listen_port.toString() : null, "listen_port")
                .requiredValue(state_path, "state_path");
    }

    /**
     * The reporter must exist before the EventProcessor that reports through it. The key store is
     * loaded once, so the registered fingerprint and the TLS context come from the same
     * certificate, and the fingerprint is registered only when a key store is configured. The
     * Server goes to live.describeAction, remote control is registered against the same
     * ServerConfiguration, and a handle over live is returned.
     */
    public ElementHandle create(
            PrefixedLive live, ExtensionQualifier qualifier, RemoteControlImpl remoteControl,
            FingerprintConfig fingerprintConfig) throws Exception {
        String pluginVersion = live.pluginVersion().toString();
        EventLobby eventLobby = live.engine().getEventLobby();

        ServerReporter serverReporter = new ServerReporter(
                eventLobby, qualifier, server_report_event_type, pluginVersion);
        EventProcessor eventProcessor = new EventProcessor(
                eventLobby, qualifier, serverReporter, pluginVersion);

        KeyStore keyStore = keyStore();
        if (keyStore != null) {
            fingerprintConfig.register(live, qualifier.qualifier(), publicKeyFingerprint(keyStore));
        }

        ServerConfiguration configuration = new ServerConfiguration(
                live, this, serverReporter, eventProcessor, sslContext(keyStore));

        LiveComponents components = new LiveComponents(
                live, executor_threads(), executor_queue_size(), executor_core_pool_size());

        InetSocketAddress listenSocketAddress = listenSocketAddress();
        live.describeAction(
                "Listening on liverig endpoint " + listenSocketAddress,
                new Server(configuration, components, listenSocketAddress, listen_backlog()));

        remoteControl.register(live, qualifier.qualifier(), configuration);
        return new ElementHandle.Default(live);
    }

    /**
     * Loads the key store and builds the TLS context only so that any configuration error escapes
     * as an exception; the context is discarded and OK is returned otherwise.
     */
    public ElementState test(ExtensionQualifier qualifier) throws Exception {
        sslContext(keyStore());
        return ElementState.OK;
    }

    /**
     * Per-peer settings, set either by configuration binding or by the constructors; the getters
     * apply defaults.
     */
    static class Peer {
        private static final long DEFAULT_IDLE_TIMEOUT = 10_000;
        private static final long DEFAULT_KEEPALIVE_TIMEOUT = 30_000;

        private String password;
        private Long idle_timeout;
        private Long keepalive_timeout;
        private Set<String> allowed_rig_names;

        Peer(String password) {
            this(password, null, null);
        }

        Peer(String password, Long idle_timeout, Long keepalive_timeout) {
            this.password = password;
            this.idle_timeout = idle_timeout;
            this.keepalive_timeout = keepalive_timeout;
        }

        public String password() {
            return password;
        }

        public long idle_timeout() {
            return Default.positive_or_default(idle_timeout, DEFAULT_IDLE_TIMEOUT);
        }

        public long keepalive_timeout() {
            return Default.positive_or_default(keepalive_timeout, DEFAULT_KEEPALIVE_TIMEOUT);
        }

        /**
         * An unset list becomes an empty set, never null, and the returned view cannot be
         * modified.
         */
        public Set<String> allowed_rig_names() {
            return allowed_rig_names != null
                    ? Collections.unmodifiableSet(allowed_rig_names)
                    : Collections.emptySet();
        }
    }
}
