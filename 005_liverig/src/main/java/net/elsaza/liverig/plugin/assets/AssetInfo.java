/*
 * Describes an asset type entry by type, name and extension id. The id is derived as type + "/" +
 * extensionId, and equality and hash cover all four fields.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Objects;

public class AssetInfo {

    private Integer extensionId;
    private String type;
    private String name;
    private String id;

    public AssetInfo(String type, String name, Integer extensionId) {
        // For example, type "well" with extensionId 7 gives "well/7"; a null extensionId gives
        // "well/null" through string concatenation.
        this.id = type + "/" + extensionId;
        this.type = type;
        this.extensionId = extensionId;
        this.name = name;
    }

    public Integer getExtensionId() {
        return extensionId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AssetInfo assetInfo = (AssetInfo) o;
        return Objects.equals(extensionId, assetInfo.extensionId) &&
                Objects.equals(type, assetInfo.type) &&
                Objects.equals(name, assetInfo.name) &&
                Objects.equals(id, assetInfo.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(extensionId, type, name, id);
    }
}
