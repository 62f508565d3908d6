/*
 * Stores the depth normalizer parameters under the home settings at depth-normalizer/config and
 * reads them back.
 */
package net.elsaza.liverig.plugin.normalizer;

import net.elsaza.live.Live;
import net.elsaza.live.SettingsNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DepthNormalizerService {

    private static final String DEPTH_NORMALIZER = "depth-normalizer";
    private static final String CONFIG = "config";
    private final SettingsNode settingsNode;

    public DepthNormalizerService(@NotNull Live live) {
        this.settingsNode = live.settings().home().cd(DEPTH_NORMALIZER).cd(CONFIG);
    }

    @NotNull
    public DepthNormalizerParameters getConfig() {
        DepthNormalizerParameters depthNormalizerParameters = settingsNode.get(DepthNormalizerParameters.class);
        // Falls back to default parameters when nothing is stored, so callers never get null.
        return depthNormalizerParameters != null ? depthNormalizerParameters : new DepthNormalizerParameters();
    }

    /**
     * Writes are serialized on this service, but getConfig is not, so a read can run alongside a
     * write. A null argument is passed on to the settings node as it is.
     */
    public synchronized void setConfig(@Nullable DepthNormalizerParameters depthNormalizerParameters) {
        settingsNode.set(depthNormalizerParameters);
    }
}
