/*
 * Checked exception for view operations; its four constructors mirror Exception's, with an
 * optional message and cause.
 */
package net.elsaza.liverig.plugin.assets;

public class AssetViewException extends Exception{
    public AssetViewException() {
    }

    public AssetViewException(String message) {
        super(message);
    }

    public AssetViewException(String message, Throwable cause) {
        super(message, cause);
    }

    public AssetViewException(Throwable cause) {
        super(cause);
    }
}
