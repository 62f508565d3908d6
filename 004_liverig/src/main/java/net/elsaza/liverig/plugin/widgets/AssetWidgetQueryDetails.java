/*
 * Carries the resolved filter, asset id, asset name and lookup for one asset query. These are
 * either escaped literal values or lookup macro references.
 */
package net.elsaza.liverig.plugin.widgets;

public class AssetWidgetQueryDetails {
    private String filter;
    private String assetId;
    private String assetName;
    private String lookup;

    /**
     * Lookup is null for assets resolved by id. For a lookup, the id and name fields hold macro
     * references rather than literal values.
     */
    public AssetWidgetQueryDetails(String filter, String assetId, String assetName, String lookup) {
        this.filter = filter;
        this.assetId = assetId;
        this.assetName = assetName;
        this.lookup = lookup;
    }

    public String getFilter() {
        return filter;
    }

    public String getAssetId() {
        return assetId;
    }

    public String getAssetName() {
        return assetName;
    }

    public String getLookup() {
        return lookup;
    }
}
