/*
 * Asset type service for collectors, built on BaseAssetType with the "collectors" settings root
 * and a "nextCollectorId" counter. Its public create and save are blocked, so collectors come into
 * being only through addCollector, which uses the base implementations directly.
 * createCollectorIfNotExists adds a collector named after an instance only when no existing
 * collector matches it case-insensitively.
 */
package net.elsaza.liverig.plugin.collectors;

import net.elsaza.live.EntityContext;
import net.elsaza.live.SettingsRoot;
import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetData;
import net.elsaza.liverig.plugin.assets.BaseAssetType;

import org.jetbrains.annotations.NotNull;

class CollectorTypeService extends BaseAssetType implements CollectorPartService{

    private static final String COLLECTORS_SETTINGS_ROOT = "collectors";
    private static final String NEXT_COLLECTOR_ID = "nextCollectorId";
    private static final String QUALIFIER_TYPE = "collector";


    CollectorTypeService(EntityContext entityContext, SettingsRoot settings) {
        // myAssetData is the factory that wraps each Collector asset in CollectorData.
        super(entityContext, settings, COLLECTORS_SETTINGS_ROOT, NEXT_COLLECTOR_ID, QUALIFIER_TYPE, Collector.class, CollectorData.class, CollectorTypeService::myAssetData);
    }

    @NotNull
    private static AssetData myAssetData(@NotNull Asset asset) {
        return new CollectorData((Collector) asset);
    }

    @Override
    @NotNull
    public Asset create() {
        // Any call through this type's public create fails; addCollector reaches the base version
        // via super.
        throw new UnsupportedOperationException("create");
    }

    @NotNull
    @Override
    public String save(@NotNull Asset asset) {
        throw new UnsupportedOperationException("save");
    }

    @Override
    public void addCollector(@NotNull String instance) {
        // The cast holds because the base class is given Collector.class as the asset class. Name
        // and instance are both set to the instance string.
        Collector collector = (Collector) super.create();
        collector.setName(instance);
        collector.setInstance(instance);
        super.save(collector);
    }

    // Synchronized so concurrent callers don't create the same collector twice
    @Override
    public synchronized void createCollectorIfNotExists(@NotNull String instance) {
        // The match ignores case, so an existing "RigA" stops "riga" from being added. The list
        // scan and the add happen while holding this instance's lock.
        boolean collectorCreated = list().stream()
                .map(asset -> (Collector) asset)
                .anyMatch(collector -> instance.equalsIgnoreCase(collector.getInstance()));
        if (!collectorCreated) {
            addCollector(instance);
        }
    }

    @Override
    @NotNull
    public String getViewPermission() {
        return "VIEW_COLLECTOR";
    }

    @Override
    @NotNull
    public String getManagePermission() {
        return "MANAGE_COLLECTOR";
    }
}
