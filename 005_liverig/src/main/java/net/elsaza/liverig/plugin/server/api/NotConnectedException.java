package net.elsaza.liverig.plugin.server.api;

/**
 * A remote control request found no connection to the client.
 */
public class NotConnectedException extends Exception {
    public NotConnectedException() {
    }

    public NotConnectedException(String message) {
        super(message);
    }

    public NotConnectedException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotConnectedException(Throwable cause) {
        super(cause);
    }
}
