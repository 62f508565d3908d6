/*
 * Builds a new InetSocketAddress from the host name and port on every get call. The host name is
 * therefore resolved again each time an address is requested.
 */
package net.elsaza.liverig.client;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class InetSocketAddressFactory implements SocketAddressFactory {
    private final String hostname;
    private final int port;

    public InetSocketAddressFactory(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    @Override
    public SocketAddress get() {
        return new InetSocketAddress(hostname, port);
    }

    @Override
    public String toString() {
        return hostname + ':' + port;
    }
}
