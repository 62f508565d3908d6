/*
 * Adapts the asset normalizer service to the generic asset part interface under the key
 * "normalizer": reads, writes and logged-history queries pass through unchanged with the same ids.
 * The nested Observer works in the other direction. It turns a normalizer change into a generic
 * partSet notification, so part listeners see normalizer updates without depending on normalizer
 * types.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;

import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;
import net.elsaza.liverig.plugin.settings.SettingLogData;
import net.elsaza.liverig.plugin.util.ObserverCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class NormalizerPartService implements AssetPartService<NormalizerConfig> {

    /**
     * getPartKey and the Observer's notifications both use this key, so a listener can match a
     * notification to the part service that produced it.
     */
    public static final String NORMALIZER = "normalizer";
    private final AssetNormalizerService assetNormalizerService;

    NormalizerPartService(AssetNormalizerService assetNormalizerService) {
        this.assetNormalizerService = assetNormalizerService;
    }

    @NotNull
    @Override
    public String getPartKey() {
        return NORMALIZER;
    }

    @NotNull
    @Override
    public Class<NormalizerConfig> getPartClass() {
        return NormalizerConfig.class;
    }

    @Override
    public @Nullable NormalizerConfig getPart(@NotNull String id) {
        return assetNormalizerService.getNormalizer(id);
    }

    @Override
    public void setPart(@NotNull String id, @Nullable NormalizerConfig data) {
        // A null config is passed through as it is; how null is handled is left to setNormalizer.
        assetNormalizerService.setNormalizer(id, data);
    }

    @Override
    public @NotNull Collection<SettingLogData> partLoggedSettings(@NotNull String assetId) {
        return assetNormalizerService.normalizerLoggedSettings(assetId);
    }

    @Override
    public @Nullable NormalizerConfig loggedPartById(@NotNull String assetId, @NotNull Integer settingsId) {
        return assetNormalizerService.loggedNormalizerById(assetId, settingsId);
    }

    /**
     * Registered on the normalizer side; it forwards each change to AssetPartObserver listeners in
     * the given collection.
     */
    static class Observer implements AssetNormalizerObserver {

        private final ObserverCollection<?> observers;

        Observer(ObserverCollection<?> observers) {
            this.observers = observers;
        }

        @Override
        public void normalizerSet(@NotNull String id, @Nullable NormalizerConfig config) {
            // The new config is dropped: listeners get only the asset id and the part key, and can
            // read the current value back through getPart.
            observers.forEach(AssetPartObserver.class, o -> o.partSet(id, NORMALIZER));
        }
    }
}
