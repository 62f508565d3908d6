/*
 * Exception for an asset id that is not found, with constructors mirroring its superclass.
 */
package net.elsaza.liverig.plugin.assets;

public class AssetIdNotFound extends InvalidViewDataException {
    public AssetIdNotFound() {
    }

    public AssetIdNotFound(String message) {
        super(message);
    }

    public AssetIdNotFound(String message, Throwable cause) {
        super(message, cause);
    }

    public AssetIdNotFound(Throwable cause) {
        super(cause);
    }
}
