/*
 * Validates asset ids: null passes, any other string must parse as an int above zero, so
 * "2147483648" fails by overflow.
 */
package net.elsaza.liverig.plugin.assets;

public abstract class AssetUtil {
    public static boolean isValidAssetId(String id) {
        // Valid if it's null
        if (id == null) return true;
        // Valid if it's a positive Integer/int
        try {
            return Integer.parseInt(id) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
