package net.elsaza.liverig.plugin.collectors;

import net.elsaza.liverig.plugin.assets.Asset;

/**
 * A collector asset: the instance name the collector uses when it connects to a liverig server.
 */
public class Collector extends Asset {
    private String instance;

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }
}
