/*
 * Answers a remote-control request, split into byte-array parts, with reply parts.
 */
package net.elsaza.liverig.client;

import org.jetbrains.annotations.NotNull;

public interface RemoteControlHandler {
    @NotNull
    byte[][] handleRequest(@NotNull byte[][] request, @NotNull RemoteControlRequestContext context) throws Exception;
}
