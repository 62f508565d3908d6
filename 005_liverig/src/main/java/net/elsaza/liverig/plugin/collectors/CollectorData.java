/*
 * Asset data for a collector: the base asset fields plus the collector's instance name, copied
 * when the object is built.
 */
package net.elsaza.liverig.plugin.collectors;

import net.elsaza.liverig.plugin.assets.AssetData;

public class CollectorData extends AssetData {
    private String instance;

    CollectorData(Collector collector) {
        super(collector);
        this.instance = collector.getInstance();
    }

    public String getInstance() {
        return instance;
    }
}
