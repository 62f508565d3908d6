/*
 * Describes one asset in a widget request: how it is identified and which raw and calculated
 * channels it shows. An asset is identified by a "type/number" id, an extension id or a lookup
 * name.
 */
package net.elsaza.liverig.plugin.widgets;

import java.util.ArrayList;
import java.util.List;

public class AssetRequest {
    private String asset;
    private Integer extensionId;
    /**
     * There is no setter. The value comes from JSON when AssetRequestConfigService deserialises
     * the widget config with Gson. The same applies to lookup.
     */
    private String assetId;
    private String lookup;
    /**
     * Starts empty, but setChannels and setCalculatedChannels store whatever list is passed in,
     * including null.
     */
    private List<AssetChannel> channels = new ArrayList<>();
    private List<AssetChannel> calculatedChannels = new ArrayList<>();

    public String getAsset() {
        return asset;
    }

    public void setAsset(String asset) {
        this.asset = asset;
    }

    public Integer getExtensionId() {
        return extensionId;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setExtensionId(Integer extensionId) {
        this.extensionId = extensionId;
    }

    public List<AssetChannel> getChannels() {
        return channels;
    }

    public List<AssetChannel> getCalculatedChannels() {
        return calculatedChannels;
    }

    public void setChannels(List<AssetChannel> channels) {
        this.channels = channels;
    }

    public void setCalculatedChannels(List<AssetChannel> calculatedChannels) {
        this.calculatedChannels = calculatedChannels;
    }

    public String getLookup() {
        return lookup;
    }
}
