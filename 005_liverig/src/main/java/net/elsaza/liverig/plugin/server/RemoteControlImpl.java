/*
 * Routes remote control requests, keyed by extension qualifier, to the peers of registered server
 * configurations. A configuration is added through register, which wraps it in a Live action whose
 * closeable removes the entry again. request looks up the configuration, refuses it when no TLS
 * context is set, then finds the peer by instance name and delegates to it. Lookup failures come
 * back as already-failed futures rather than thrown exceptions.
 */
package net.elsaza.liverig.plugin.server;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.Live;
import com.google.common.base.Preconditions;
import net.elsaza.liverig.plugin.server.api.NoSuchClientException;
import net.elsaza.liverig.plugin.server.api.NoSuchServerException;
import net.elsaza.liverig.plugin.server.api.NotSecureException;
import net.elsaza.liverig.plugin.server.api.RemoteControl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RemoteControlImpl implements RemoteControl {
    /**
     * Read by request threads and changed by registration and closing, hence a concurrent map
     * holding one configuration per qualifier.
     */
    private final ConcurrentMap<String, ServerConfiguration> extensions = new ConcurrentHashMap<>();

    Live.Action register(@NotNull Live live, @NotNull String qualifier, @NotNull ServerConfiguration server) throws Exception {
        return live.describeAction("Registered remote control server " + fullQualifier(qualifier), register(qualifier, server));
    }

    private AutoCloseable register(@NotNull String qualifier, @NotNull ServerConfiguration server) {
        // putIfAbsent makes a second registration under the same qualifier fail with
        // IllegalStateException and leaves the first entry in place.
        Preconditions.checkState(extensions.putIfAbsent(qualifier, server) == null, "duplicate qualifier");
        // The two-argument remove deletes the entry only while it still maps to this server, so
        // closing the handle a second time, after another registration took the qualifier, leaves
        // that registration alone.
        return () -> extensions.remove(qualifier, server);
    }

    @NotNull
    @Override
    public CompletableFuture<byte[][]> request(@NotNull String qualifier, @NotNull String instance, @NotNull String command, @NotNull byte[][] args) {
        ServerConfiguration server = extensions.get(qualifier);
        if (server == null)
            return failedFuture(new NoSuchServerException("Extension " + fullQualifier(qualifier) + " not loaded"));
        // The TLS check runs before the peer lookup, so an extension without an SSL context
        // reports NotSecureException even for an instance it does not know.
        if (server.sslContext() == null)
            return failedFuture(new NotSecureException("Extension " + fullQualifier(qualifier) + " not configured for TLS"));

        ServerPeer peer = server.getPeer(instance);
        if (peer == null)
            return failedFuture(new NoSuchClientException("Instance " + instance + " not configured in extension " + fullQualifier(qualifier)));
        return peer.remoteControlRequest(command, args);
    }

    private static String fullQualifier(@Nullable String qualifier) {
        return new ExtensionQualifier(ServerExtension.TYPENAME, qualifier).fullQualifier();
    }

    private static <U> CompletableFuture<U> failedFuture(Throwable ex) {
        CompletableFuture<U> future = new CompletableFuture<>();
        future.completeExceptionally(ex);
        return future;
    }
}
