/*
 * Exception for a view operation that is not allowed; its constructors only pass message and cause
 * on to AssetViewException, and the view wrapper's listAsView declares it.
 */
package net.elsaza.liverig.plugin.assets;

public class ViewMethodNotAllowedException extends AssetViewException {

    public ViewMethodNotAllowedException() {
    }

    public ViewMethodNotAllowedException(String s) {
        super(s);
    }

    public ViewMethodNotAllowedException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public ViewMethodNotAllowedException(Throwable throwable) {
        super(throwable);
    }
}
