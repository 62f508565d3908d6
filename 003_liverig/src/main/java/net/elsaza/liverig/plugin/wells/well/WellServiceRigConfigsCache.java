/*
 * Keeps a lazily built list of rig and well name pairs, one for each rig that has a normalizer,
 * with the well name taken from the rig's well_name state. getConfigs builds the list on first use
 * from the rig type service obtained through the supplier, and keeps it until an observer callback
 * clears it. Any normalizer change, or a state change on the well_name key, invalidates the list.
 * Building and clearing share the instance lock.
 */
package net.elsaza.liverig.plugin.wells.well;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.elsaza.liverig.plugin.assets.AssetNormalizerObserver;
import net.elsaza.liverig.plugin.assets.AssetNormalizerService;
import net.elsaza.liverig.plugin.assets.AssetStateObserver;
import net.elsaza.liverig.plugin.assets.AssetStateService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.StateEntry;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WellServiceRigConfigsCache implements AssetNormalizerObserver, AssetStateObserver {
    @NotNull
    private final Supplier<AssetTypeService> rigTypeServiceSupplier;
    @Nullable
    private List<WellRigData> configs;

    public WellServiceRigConfigsCache(@NotNull Supplier<AssetTypeService> rigTypeServiceSupplier) {
        this.rigTypeServiceSupplier = rigTypeServiceSupplier;
    }

    public void normalizerSet(@NotNull String id, @Nullable NormalizerConfig config) {
        invalidate();
    }

    public void stateSet(@NotNull String id, @NotNull String key, @NotNull StateEntry.Level level, @Nullable StateEntry value) {
        // Other state keys do not affect well names, so they leave the cache in place.
        if ("well_name".equals(key)) {
            invalidate();
        }
    }

    private synchronized void invalidate() {
        configs = null;
    }

    @NotNull
    public synchronized List<WellRigData> getConfigs() {
        if (configs != null) return configs;
        AssetTypeService rigTypeService = rigTypeServiceSupplier.get();
        // Empty results here are returned without being cached, so later calls try again.
        if (rigTypeService == null) return Collections.emptyList();
        AssetNormalizerService assetNormalizerService = rigTypeService.getPartService(AssetNormalizerService.class);
        if (assetNormalizerService == null) return Collections.emptyList();
        AssetStateService assetStateService = rigTypeService.getPartService(AssetStateService.class);
        // Rigs without a normalizer are left out; without a state service, every entry gets a null
        // well name.
        configs = rigTypeService.list().stream()
                .filter(rig -> assetNormalizerService.getNormalizer(rig.getId()) != null)
                .map(rig -> {
                    StateEntry wellNameStateEntry = assetStateService == null ? null : assetStateService.getState(rig.getId(), "well_name", null);
                    Object wellNameData = wellNameStateEntry != null ? wellNameStateEntry.getData() : null;
                    String wellName = wellNameData != null ? wellNameData.toString() : null;
                    return new WellRigData(wellName, rig.getName());
                })
                .collect(Collectors.toList());
        // The cached list itself is returned to each caller until the next invalidation.
        return configs;
    }
}
