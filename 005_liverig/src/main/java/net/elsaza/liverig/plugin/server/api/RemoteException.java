package net.elsaza.liverig.plugin.server.api;

/**
 * The client answered a remote control request with a failure; the message is the one it sent.
 */
public class RemoteException extends Exception {
    public RemoteException(String message) {
        super(message);
    }
}
