/*
 * A NotConnectedException subtype for a not-secure condition; each of the four constructors passes
 * its message and cause to the superclass.
 */
package net.elsaza.liverig.plugin.server.api;

public class NotSecureException extends NotConnectedException {
    public NotSecureException() {
    }

    public NotSecureException(String message) {
        super(message);
    }

    public NotSecureException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotSecureException(Throwable cause) {
        super(cause);
    }
}
