/*
 * Manages each asset's normalizer configuration, stored under a normalizer child of the asset's
 * node in the settings tree, and keeps the running normalizer in step with it. Setting a config,
 * renaming an asset or deleting one saves the node and restarts that asset's normalizer. A curves
 * change restarts the normalizer without saving. In every one of these cases observers are then
 * told through normalizerSet. Saving and restarting run under the instance lock, and normalizerSet
 * notifications are sent only after that lock is released. Reprocessing and the logged history of
 * past configs are also served per asset.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.elsaza.live.EntityContext;
import net.elsaza.live.SettingsNode;
import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetNormalizerObserver;
import net.elsaza.liverig.plugin.assets.AssetNormalizerService;
import net.elsaza.liverig.plugin.assets.AssetObserver;
import net.elsaza.liverig.plugin.assets.AssetState;
import net.elsaza.liverig.plugin.assets.AssetTypeBase;
import net.elsaza.liverig.plugin.curves.Curve;
import net.elsaza.liverig.plugin.curves.CurvesObserver;
import net.elsaza.liverig.plugin.settings.SettingLogData;
import net.elsaza.liverig.plugin.settings.SettingLogReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NormalizerAssetService implements AssetNormalizerService {
    /**
     * Name of the child settings node that holds each asset's normalizer config.
     */
    private static final String NORMALIZER = "normalizer";
    private static final Logger LOGGER = LoggerFactory.getLogger(NormalizerAssetService.class);
    protected final AssetTypeBase base;
    private final SettingsNode assetsRoot;
    private final EntityContext entityContext;
    /**
     * Gives the runtime state of an asset by its id, which startNormalizer resets with the stored
     * config.
     */
    private final Function<String, AssetState> getAssetState;
    @NotNull private final NormalizerService normalizerService;
    /**
     * Null when reprocessing is not available, in which case reprocessNormalizer throws.
     */
    @Nullable private final NormalizerReprocessService normalizerReprocessService;

    public NormalizerAssetService(@NotNull AssetTypeBase base, @NotNull EntityContext entityContext, @NotNull SettingsNode assetsRoot,
            @NotNull Function<String, AssetState> getAssetState, @NotNull NormalizerService normalizerService,
            @Nullable NormalizerReprocessService normalizerReprocessService) {
        this.base = base;
        this.assetsRoot = assetsRoot;
        this.entityContext = entityContext;
        this.normalizerService = normalizerService;
        this.normalizerReprocessService = normalizerReprocessService;
        this.getAssetState = getAssetState;
        // Registering here means asset saves and deletions reach the inner observer from
        // construction on.
        base.getObservers().addObserver(new Observer());
    }

    /**
     * Each call returns a new observer. On a curves change it walks every asset node and restarts,
     * then notifies, only those whose config asks to merge standard curves with normalization
     * curves.
     */
    public CurvesObserver<Curve> getCurveObserver() {
        return new CurvesObserver<Curve>() {
            @Override
            public void onCurvesChange(Map<String, Curve> curves) {
                for (final SettingsNode node : NormalizerAssetService.this.assetsRoot.children()) {
                    final SettingsNode normalizerNode = node.cd(NORMALIZER);
                    final NormalizerConfig config = (NormalizerConfig) normalizerNode.get(NormalizerConfig.class);
                    if (config != null && config.mergeStandardCurvesWithNormalizationCurves()) {
                        NormalizerAssetService.this.startNormalizer(node.name(), normalizerNode);
                        NormalizerAssetService.this.notifyNormalizerSet(node.name(), config);
                    }
                }
            }
        };
    }

    private class Observer implements AssetObserver {
        /**
         * Syncs the config name first, which may restart the normalizer, then sends a normalizing
         * event on every save. That event carries the stored config's event type, or null when
         * there is none.
         */
        @Override public void assetSaved(@NotNull Asset asset) {
            String id = asset.getId();
            updateNormalizerName(id, asset.getName());
            final String event_type = getEventType(getNormalizer(id));
            base.getObservers().forEach(AssetNormalizerObserver.class, observer -> observer.normalizing(id, asset, event_type));
        }

        /**
         * Deleting stores a null config, restarts the normalizer with no config and tells
         * observers of the null config.
         */
        @Override public void assetDeleting(@NotNull String id) {
            setNormalizer(id, null);
        }
    }

    @Override
    @Nullable
    public NormalizerConfig getNormalizer(@NotNull String id) {
        // Returns null when the node holds no config.
        SettingsNode node = assetsRoot.cd(id).cd(NORMALIZER);
        return (NormalizerConfig) node.get(NormalizerConfig.class);
    }

    /**
     * The asset's current name overwrites the config's name before saving. A null config is saved
     * as null, and the normalizer is restarted in either case.
     */
    private synchronized void doSetNormalizer(@NotNull String id, @Nullable NormalizerConfig config) {
        if (config != null) {
            Asset asset = base.get(id);
            if (asset != null)
                config.setName(asset.getName());
        }
        SettingsNode node = assetsRoot.cd(id).cd(NORMALIZER);
        node.set(config);
        startNormalizer(id, node);
    }

    @Override
    public void setNormalizer(@NotNull String id, @Nullable NormalizerConfig config) {
        // Saving and restarting finish under the lock, and observers are notified only after it is
        // released.
        doSetNormalizer(id, config);
        notifyNormalizerSet(id, config);
    }

    private void notifyNormalizerSet(String id, NormalizerConfig config) {
        // With assertions enabled, calling this while holding the instance lock fails, which keeps
        // normalizerSet notifications outside the lock.
        assert !Thread.holdsLock(this);
        base.getObservers().forEach(AssetNormalizerObserver.class, observer -> observer.normalizerSet(id, config));
    }

    /**
     * Only saves when the name actually changed, which avoids a restart on every asset save. The
     * check and save run under the lock; observers are notified after it is released.
     */
    private void updateNormalizerName(@NotNull String id, @Nullable String name) {
        // A null name never changes the stored name.
        if (name == null) return;

        NormalizerConfig config;
        synchronized (this) {
            config = getNormalizer(id);
            if (config == null) return;
            if (name.equals(config.name())) return;

            config.setName(name);
            doSetNormalizer(id, config);
        }
        notifyNormalizerSet(id, config);
    }

    @Override
    @Nullable
    public NormalizerReprocessStatus reprocessNormalizer(@NotNull String id, @NotNull NormalizerReprocessRequest request) {
        // The checks come in order: a missing reprocess service throws, a missing stored config
        // returns null, and only then are observers told before the request goes to the reprocess
        // service with the asset's state.
        if (normalizerReprocessService == null)
            throw new UnsupportedOperationException("reprocessNormalizer");
        NormalizerConfig config = getNormalizer(id);
        if (config == null)
            return null;
        base.getObservers().forEach(AssetNormalizerObserver.class, observer -> observer.normalizerReprocess(id, request));
        return normalizerReprocessService.reprocess(base.qualifier(id), config, request, getAssetState.apply(id));
    }

    /**
     * Restarts every asset found under the root, using its stored config or none.
     */
    public synchronized void startNormalizers() {
        for (SettingsNode node : assetsRoot.children())
            startNormalizer(node.name(), node.cd(NORMALIZER));
    }

    private synchronized void startNormalizer(@NotNull String id, @NotNull SettingsNode node) {
        try {
            NormalizerConfig config = (NormalizerConfig) node.get(NormalizerConfig.class);
            // A config that is missing, switched off or vetoed by normalizerEnabled(id) starts the
            // service with null. The asset state is still reset with the stored config itself.
            final NormalizerConfig configIfEnabled = normalizerEnabled(id, config) ? config : null;

            AssetState state = getAssetState.apply(id);
            state.resetNormalizer(config);
            normalizerService.start(base.qualifier(id), configIfEnabled, state);
            final Asset asset = base.get(id);
            final String event_type = getEventType(configIfEnabled);
            base.getObservers().forEach(AssetNormalizerObserver.class, observer -> observer.normalizing(id, asset, event_type));
        } catch(Exception e) {
            LOGGER.error("Error starting normalizer {}", node.path(), e);
        }
    }

    private boolean normalizerEnabled(@NotNull String id, @Nullable NormalizerConfig config) {
        return config != null && config.enabled() && normalizerEnabled(id);
    }

    /**
     * Per-asset hook for subclasses; here every asset with an enabled config is normalized.
     */
    protected boolean normalizerEnabled(@NotNull String id) {
        return true;
    }

    @Nullable
    private static String getEventType(@Nullable NormalizerConfig config) {
        return config != null ? config.event_type() : null;
    }

    /**
     * Reads the logged history of the asset's normalizer node.
     */
    @NotNull private SettingLogReader settingLogReader(@NotNull String assetId) {
        return new SettingLogReader(entityContext, assetsRoot.cd(assetId).cd(NORMALIZER));
    }

    @Override
    @NotNull public Collection<SettingLogData> normalizerLoggedSettings(@NotNull final String assetId) {
        final SettingLogReader loggedReader = settingLogReader(assetId);
        // Each logged entry is wrapped as a SettingLogData, in the order the reader streams them.
        return loggedReader.loggedSettingsExact()
                .map(SettingLogData::new)
                .collect(Collectors.toList());
    }

    @Override
    @Nullable public NormalizerConfig loggedNormalizerById(@NotNull final String assetId,
            @NotNull final Integer settingsId) {
        final SettingLogReader loggedReader = settingLogReader(assetId);
        // Looks up one past config by its settings id and reads it back as a NormalizerConfig.
        return loggedReader.loggedSettingsById(settingsId, NormalizerConfig.class);
    }
}
