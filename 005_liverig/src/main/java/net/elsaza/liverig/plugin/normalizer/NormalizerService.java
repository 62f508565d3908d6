/*
 * Keeps one running normalizer per extension qualifier. The start method is both start and
 * restart: under a lock it closes whatever was held for the qualifier in the running, status and
 * registry maps. It then returns if the new config is null, or otherwise registers the config with
 * the rig registry, when one is present. Finally it registers the config's field hash and starts
 * the config's action.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.HashMap;
import java.util.Map;

import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.assets.RigRegistryImpl;
import net.elsaza.liverig.plugin.curves.NormalizerConfigFieldService;
import net.elsaza.liverig.plugin.curves.StandardCurves;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NormalizerService {

    private final Live live;
    private final StandardCurves standardCurves;
    private final DataNormalizationService normalizer;
    @Nullable private final RigRegistryImpl rigRegistry;
    @NotNull private final NormalizerConfigFieldService normalizerConfigFieldService;
    /**
     * The three maps are keyed by the qualifier's full string. All of them are read and written
     * only inside the lock on running.
     */
    private final Map<String, AutoCloseable> running = new HashMap<>();
    private final Map<String, AutoCloseable> registry = new HashMap<>();
    private final Map<String, AutoCloseable> status = new HashMap<>();

    public NormalizerService(Live live,
                             StandardCurves standardCurves,
                             DataNormalizationService normalizer,
                             @NotNull NormalizerConfigFieldService normalizerConfigFieldService) {
        // Without a rig registry, start skips rig registration.
        this(live, standardCurves, normalizer, null, normalizerConfigFieldService);
    }

    public NormalizerService(Live live,
                             StandardCurves standardCurves,
                             DataNormalizationService normalizer,
                             @Nullable RigRegistryImpl rigRegistry,
                             @NotNull NormalizerConfigFieldService normalizerConfigFieldService) {
        this.live = live;
        this.standardCurves = standardCurves;
        this.normalizer = normalizer;
        this.rigRegistry = rigRegistry;
        this.normalizerConfigFieldService = normalizerConfigFieldService;
    }

    public void start(@NotNull ExtensionQualifier qualifier,
                      @Nullable NormalizerConfig config,
                      @Nullable ExtraFieldsSource extraFieldsSource) throws Exception {
        String id = qualifier.fullQualifier();
        synchronized (running) {
            // Each old entry is removed from its map before it is closed, so a restart never
            // closes the same resource twice.
            AutoCloseable old = running.remove(id);
            if (old != null) old.close();
            old = status.remove(id);
            if (old != null) old.close();
            old = registry.remove(id);
            if (old != null) old.close();
            // A null config means stop: the old resources are closed and nothing new is started.
            if (config == null) return;
            if (rigRegistry != null) {
                registry.put(id, rigRegistry.register(config, extraFieldsSource));
            }
            String normalizerConfigHash = normalizerConfigFieldService.registerIfNoCollisions(
                    config.normalizationConfigFields(standardCurves)
            );
            Live.Action action = config.start(live, qualifier, standardCurves, normalizer, extraFieldsSource,
                    normalizerConfigHash);
            running.put(id, action);
        }
    }
}
