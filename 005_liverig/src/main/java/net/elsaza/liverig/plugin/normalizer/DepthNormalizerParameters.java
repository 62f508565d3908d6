package net.elsaza.liverig.plugin.normalizer;

import org.jetbrains.annotations.Nullable;

/**
 * Depth normalization is off unless enabled; when on, depth and index values are converted to uom.
 */
public class DepthNormalizerParameters {

    private final boolean enabled;

    @Nullable
    private final String uom;

    public DepthNormalizerParameters() {
        this.enabled = false;
        this.uom = null;
    }

    public boolean enabled() {
        return enabled;
    }

    @Nullable
    public String getUom() {
        return uom;
    }
}
