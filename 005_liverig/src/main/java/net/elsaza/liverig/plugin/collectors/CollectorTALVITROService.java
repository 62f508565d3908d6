/*
 * Serves TALVITRO tree requests, either straight from the best-effort cache or by a remote control
 * call whose response is time-stamped and cached. Forced callers for one key share a single
 * in-flight future held in the requests map. Only the caller that created that future writes the
 * cache and removes the map entry when it completes, whether it succeeds or fails.
 */
package net.elsaza.liverig.plugin.collectors;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.elsaza.liverig.plugin.server.RemoteControlUtils;
import net.elsaza.liverig.plugin.server.api.RemoteControl;
import net.elsaza.pipes.time.Clock;

import org.jetbrains.annotations.NotNull;

/**
 * Collapses concurrent forced TALVITRO tree requests for the same key into one remote call and
 * caches the result for non-forced reads.
 */
public class CollectorTALVITROService {
    public static final String TALVITRO_TREE = "talvitroTree";
    @NotNull
    private final Map<RemoteControlRequestId, CompletableFuture<byte[][]>> requests = new ConcurrentHashMap<>();
    @NotNull
    private final Clock clock;
    @NotNull
    private final RemoteControl remoteControl;
    @NotNull
    private final CollectorBestEffortTemporaryCache cache;

    public CollectorTALVITROService(@NotNull Clock clock, @NotNull RemoteControl remoteControl, @NotNull CollectorBestEffortTemporaryCache cache) {
        this.clock = clock;
        this.remoteControl = remoteControl;
        this.cache = cache;
    }

    /**
     * Returns false when no forced request for the key is in flight. Cancelling the shared future
     * completes it exceptionally, so every caller waiting on that key sees the cancellation, and
     * the owner's handler still removes the entry.
     */
    public boolean cancelTALVITROTree(RemoteControlRequestId key) {
        CompletableFuture<byte[][]> result = requests.get(key);
        return result != null && result.cancel(true);
    }

    @NotNull
    public CompletableFuture<TALVITROTreeWithTimestamp> getTALVITROTree(@NotNull RemoteControlRequestId key, boolean shouldForce) {
        // Becomes true only if this call's computeIfAbsent ran the mapping function, meaning this
        // caller started the remote call; joiners leave it false.
        AtomicBoolean requestOwner = new AtomicBoolean();
        if (!shouldForce)
            return CompletableFuture.completedFuture(cache.tryRead(TALVITRO_TREE, key, TALVITROTreeWithTimestamp.class));

        // computeIfAbsent on a ConcurrentHashMap runs the mapping function at most once per absent
        // key, so concurrent forced calls get the same future.
        CompletableFuture<byte[][]> remoteControlRequest = requests.computeIfAbsent(key, s -> {
            requestOwner.set(true);
            return remoteControl.request(
                    key.qualifier,
                    key.instance,
                    TALVITRO_TREE,
                    RemoteControlUtils.getBytes(key.sourceName, key.rigName, key.level));
        });

        // whenComplete runs on success and on failure. A failure yields a null value, which skips
        // the cache write but still clears the entry so the next forced call issues a fresh
        // request.
        return remoteControlRequest.thenApply(this::handleResponse).whenComplete((talvitroTreeWithTimestamp, throwable) -> {
            if (requestOwner.get()) {
                if (talvitroTreeWithTimestamp != null)
                    cache.tryWrite(TALVITRO_TREE, key, talvitroTreeWithTimestamp);
                requests.remove(key);
            }
        });
    }

    @NotNull
    private TALVITROTreeWithTimestamp handleResponse(@NotNull byte[][] remoteControlResponse) {
        // The timestamp is the clock time when the response is handled, not when it was requested.
        String[] talvitroTree = RemoteControlUtils.toString(remoteControlResponse);
        return new TALVITROTreeWithTimestamp(clock.now(), talvitroTree);
    }
}
