package net.elsaza.liverig.plugin.server.api;

/**
 * No server extension is loaded under the requested qualifier.
 */
public class NoSuchServerException extends Exception {
    public NoSuchServerException(String message) {
        super(message);
    }
}
