/*
 * Exception for invalid view data, a subtype of AssetViewException; the four constructors only
 * pass the message and cause to the parent.
 */
package net.elsaza.liverig.plugin.assets;

public class InvalidViewDataException extends AssetViewException {
    public InvalidViewDataException() {
        super();
    }

    public InvalidViewDataException(String message) {
        super(message);
    }

    public InvalidViewDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidViewDataException(Throwable cause) {
        super(cause);
    }
}
