/*
 * Sends a named command with byte-array arguments to a qualifier and instance, returning a future
 * of byte-array replies.
 */
package net.elsaza.liverig.plugin.server.api;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public interface RemoteControl {
    @NotNull
    CompletableFuture<byte[][]> request(@NotNull String qualifier, @NotNull String instance,
                                        @NotNull String command, @NotNull byte[][] args);
}
