/*
 * Tracks outstanding remote control requests sent over the primary connection and matches replies
 * to them by a 16-bit tag. connected records a primary connection and creates its pending map,
 * request allocates a tag, sends the command and returns a future, and success and failure remove
 * that future by tag and complete it. disconnected clears the current connection and cancels
 * everything still pending on it. Pending maps are keyed by connection, so a reply arriving on a
 * connection that has already been dropped finds no map and completes nothing.
 */
package net.elsaza.liverig.plugin.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import com.google.common.base.Preconditions;
import net.elsaza.liverig.plugin.server.api.NotConnectedException;
import net.elsaza.liverig.plugin.server.api.RemoteException;
import net.elsaza.liverig.protocol.RemoteControlData;
import net.elsaza.liverig.protocol.Timestamp;
import net.elsaza.liverig.server.Connection;

import org.jetbrains.annotations.NotNull;

class RemoteControlManager {
    /**
     * Holds a map from tag to pending future for each primary connection, from connected until
     * disconnected.
     */
    private final ConcurrentMap<Connection, ConcurrentMap<Short, CompletableFuture<byte[][]>>> requests = new ConcurrentHashMap<>();
    private final AtomicReference<Connection> connection = new AtomicReference<>();
    /**
     * Changed only inside the synchronized allocateTag; as a short it wraps from 32767 to -32768.
     */
    private short nextTag;

    void connected(Connection connection) {
        // Non-primary connections get no pending map and never become the current connection, so
        // requests are never sent over them.
        if (!connection.getPeerParameters().primary) return;
        // Calling connected twice for the same connection without a disconnect in between fails
        // this state check.
        Preconditions.checkState(requests.putIfAbsent(connection, new ConcurrentHashMap<>()) == null);
        this.connection.set(connection);
    }

    void disconnected(Connection connection) {
        // compareAndSet clears the current connection only if it is this one, so a late disconnect
        // of an older connection leaves a newer one in place.
        this.connection.compareAndSet(connection, null);
        ConcurrentMap<Short, CompletableFuture<byte[][]>> requests = this.requests.remove(connection);
        if (requests != null)
            requests.values().forEach(f -> f.completeExceptionally(new CancellationException()));
    }

    @NotNull
    CompletableFuture<byte[][]> request(@NotNull String command, @NotNull byte[][] args) {
        Connection connection = this.connection.get();
        if (connection == null) return failedFuture(new NotConnectedException());

        ConcurrentMap<Short, CompletableFuture<byte[][]>> requests = this.requests.get(connection);
        if (requests == null) return failedFuture(new NotConnectedException());

        CompletableFuture<byte[][]> future = new CompletableFuture<>();
        short tag = allocateTag(requests, future);

        // If disconnected ran between the lookup and the put, the tag went into a map that was
        // already removed and cancelled, so the caller gets a cancelled future instead of one that
        // nothing would complete.
        if (!this.requests.containsKey(connection))
            return failedFuture(new CancellationException());

        try {
            connection.sendRemoteControlRequest(remoteControlData(tag, command, args), true);
        } catch (Exception e) {
            // Frees the tag so that a later request can reuse it.
            requests.remove(tag);
            return failedFuture(e);
        }

        future.whenComplete((v, e) -> {
            // A cancel goes out only when the caller cancelled: after a disconnect the map is
            // gone, and after a reply complete() has already removed the tag, so either way no
            // cancel is sent.
            if (e instanceof CancellationException && this.requests.get(connection) == requests && requests.get(tag) == future) {
                try {
                    connection.sendRemoteControlCancel(tag, true);
                } catch (IOException nested) {
                    throw new UncheckedIOException(nested);
                }
            }
        });
        return future;
    }

    private synchronized short allocateTag(@NotNull ConcurrentMap<Short, CompletableFuture<byte[][]>> requests, @NotNull CompletableFuture<byte[][]> future) {
        // Probes upward from nextTag. For example, with nextTag 5 and tags 5 and 6 in use, 7 is
        // stored and returned and nextTag becomes 8. Coming back round to the start means all
        // 65536 tags are in use, and an IllegalStateException is thrown.
        short start = nextTag;
        while (requests.putIfAbsent(nextTag, future) != null)
            Preconditions.checkState(++nextTag != start, "No free remote control tag");
        return nextTag++;
    }

    private static RemoteControlData remoteControlData(short tag, @NotNull String command, @NotNull byte[][] rest) {
        // The command goes first as UTF-8 bytes, followed by the caller's arguments, so "ping"
        // with two arguments becomes a three-element array.
        byte[][] args = new byte[rest.length + 1][];
        args[0] = command.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(rest, 0, args, 1, rest.length);
        return new RemoteControlData(tag, args);
    }

    void success(Connection connection, Timestamp timestamp, RemoteControlData data) {
        complete(connection, data.getTag(), f -> f.complete(data.getArgs()));
    }

    void failure(Connection connection, Timestamp timestamp, RemoteControlData data) {
        complete(connection, data.getTag(), f -> f.completeExceptionally(remoteException(data.getArgs())));
    }

    @NotNull
    private static Exception remoteException(@NotNull byte[][] args) {
        // A failure reply with no arguments is treated as a cancellation; otherwise its first
        // argument becomes the error message.
        return args.length > 0 ? new RemoteException(new String(args[0], StandardCharsets.UTF_8)) : new CancellationException();
    }

    private void complete(Connection connection, short tag, Consumer<CompletableFuture<byte[][]>> consumer) {
        ConcurrentMap<Short, CompletableFuture<byte[][]>> requests = this.requests.get(connection);
        if (requests == null) return;

        // Using remove, not get, frees the tag and makes any duplicate reply for the same tag a
        // no-op.
        CompletableFuture<byte[][]> future = requests.remove(tag);
        if (future == null) return;

        consumer.accept(future);
    }

    private static <U> CompletableFuture<U> failedFuture(Throwable ex) {
        CompletableFuture<U> future = new CompletableFuture<>();
        future.completeExceptionally(ex);
        return future;
    }
}
