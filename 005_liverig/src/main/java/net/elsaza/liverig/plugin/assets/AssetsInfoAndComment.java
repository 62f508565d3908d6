/*
 * Holds an array of AssetInfo with one comment string; the array is stored and returned as given,
 * never copied.
 */
package net.elsaza.liverig.plugin.assets;

public class AssetsInfoAndComment {
    private final AssetInfo[] assets;
    private final String comment;

    public AssetsInfoAndComment(AssetInfo[] assets, String comment) {
        this.assets = assets;
        this.comment = comment;
    }

    public AssetInfo[] getAssets() {
        return assets;
    }

    public String getComment() {
        return comment;
    }
}
