/*
 * Supplies the server settings that Configuration asks for, taken from the extension config
 * together with a fixed program name and the plugin version. The constructor builds one ServerPeer
 * per configured instance, each with its own ResendRequester and RemoteControlManager, and the
 * peer map is not changed after construction. findPeer reports unknown instance names to the
 * reporter before returning null, while getPeer returns null without reporting, for remote control
 * lookups.
 */
package net.elsaza.liverig.plugin.server;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import net.elsaza.live.Live;
import net.elsaza.liverig.server.Configuration;

import org.jetbrains.annotations.Nullable;

class ServerConfiguration extends Configuration {
    private final String program_version;

    private final ServerExtensionConfig config;
    private final ServerReporter reporter;
    private final Map<String, ServerPeer> peers;
    @Nullable
    private final SSLContext sslContext;

    ServerConfiguration(Live live, ServerExtensionConfig config, ServerReporter reporter, EventProcessor processor, @Nullable SSLContext sslContext) throws IOException {
        // The plugin version is read once, at construction.
        this.program_version = live.pluginVersion().toString();
        this.config = config;
        this.reporter = reporter;

        Set<String> peers = config.peers();
        // Keyed by instance name and sized from the configured set.
        this.peers = new HashMap<>(peers.size());
        for (String instance : peers) {
            this.peers.put(instance, new ServerPeer(
                    instance,
                    config.peer(instance),
                    reporter,
                    processor,
                    new ResendRequester(instance, config.peerState(instance)),
                    new RemoteControlManager()));
        }

        // Null when no TLS is configured; RemoteControlImpl refuses remote control requests for
        // such a configuration.
        this.sslContext = sslContext;
    }

    @Override
    public String program_name() {
        return ServerExtension.TYPENAME;
    }

    @Override
    public String program_version() {
        return program_version;
    }

    @Override
    public boolean compression() {
        return config.compression();
    }

    @Nullable
    ServerPeer getPeer(String instance) {
        return peers.get(instance);
    }

    @Override
    public ServerPeer findPeer(String instance, SocketAddress remoteAddress) {
        ServerPeer peer = peers.get(instance);
        // The reporter is told about the unknown name, but the caller still receives null.
        if (peer == null) reporter.reportUnknownUsername(instance, remoteAddress);
        return peer;
    }

    @Override
    public void disconnectedBeforeAuthentication(SocketAddress remoteAddress, Exception exception) {
        reporter.reportNoAuthentication(remoteAddress, exception);
    }

    @Override
    public long helloTimeout() {
        return config.hello_timeout();
    }

    @Override
    public int openConnectionLimit() {
        return config.connection_limit();
    }

    @Override
    public SSLContext sslContext() {
        return sslContext;
    }
}
