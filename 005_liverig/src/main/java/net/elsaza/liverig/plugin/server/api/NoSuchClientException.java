package net.elsaza.liverig.plugin.server.api;

/**
 * The server extension has no peer configured under the requested instance.
 */
public class NoSuchClientException extends Exception {
    public NoSuchClientException(String message) {
        super(message);
    }
}
