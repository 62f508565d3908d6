/*
 * Holds whether compression is enabled, together with an optional maximum variation and maximum
 * output period, fixed at construction.
 */
package net.elsaza.liverig.plugin.widgets;

import org.jetbrains.annotations.Nullable;

public class CompressionDetails {
    private boolean enabled;
    @Nullable private Double maxVariation;
    @Nullable private Double maxOutputPeriod;

    /**
     * This form leaves both limits null.
     */
    public CompressionDetails(boolean enabled) {
        this.enabled = enabled;
    }

    public CompressionDetails(boolean enabled, @Nullable Double maxVariation, @Nullable Double maxOutputPeriod) {
        this.enabled = enabled;
        this.maxVariation = maxVariation;
        this.maxOutputPeriod = maxOutputPeriod;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Double getMaxVariation() {
        return maxVariation;
    }

    public Double getMaxOutputPeriod() {
        return maxOutputPeriod;
    }
}
