/*
 * Supplies the remote address, which Reconnecter resolves anew on every connection attempt.
 */
package net.elsaza.liverig.client;

import java.net.SocketAddress;

public interface SocketAddressFactory {
    SocketAddress get();
}
