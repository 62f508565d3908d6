/*
 * Holds the asset list and download flag that Gson reads from a widget's JSON configuration.
 */
package net.elsaza.liverig.plugin.widgets;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AssetWidgetConfig {
    @NotNull
    private List<AssetRequest> assets = new ArrayList<>();
    /**
     * There is no setter, so the flag is set only by JSON deserialisation and is false when
     * absent.
     */
    private boolean download;

    @NotNull
    public List<AssetRequest> getAssets() {
        return assets;
    }

    public void setAssets(@NotNull List<AssetRequest> assets) {
        this.assets = assets;
    }

    public boolean isDownload() {
        return download;
    }
}
