/*
 * Rounds timestamps down to a configurable power of ten, with the resolution read from the
 * settings node at adjusted-resolution/config. The configuration is fetched on every
 * applyResolutionConfiguration call, so a value stored through setConfig applies to the next
 * timestamp, and default parameters are used when nothing is stored.
 */
package net.elsaza.liverig.plugin.normalizer;

import net.elsaza.live.Live;
import net.elsaza.live.SettingsNode;
import com.google.common.annotations.VisibleForTesting;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AdjustedTimestampResolutionService {

    private static final String ADJUSTED_RESOLUTION = "adjusted-resolution";
    private static final String CONFIG = "config";
    private final SettingsNode settingsNode;

    public AdjustedTimestampResolutionService(@NotNull Live live) {
        this.settingsNode = live.settings().home().cd(ADJUSTED_RESOLUTION).cd(CONFIG);
    }

    @NotNull
    public AdjustedTimestampResolutionParameters getConfig() {
        AdjustedTimestampResolutionParameters adjustedTimestampResolutionParameters = (AdjustedTimestampResolutionParameters)
                settingsNode.get(AdjustedTimestampResolutionParameters.class);
        return adjustedTimestampResolutionParameters != null ? adjustedTimestampResolutionParameters
                : new AdjustedTimestampResolutionParameters();
    }

    public synchronized void setConfig(@Nullable AdjustedTimestampResolutionParameters adjustedTimestampResolutionParameters) {
        settingsNode.set(adjustedTimestampResolutionParameters);
    }

    @Nullable
    public Long applyResolutionConfiguration(@Nullable Long adjusted__index__timestamp) {
        if (adjusted__index__timestamp == null) return null;
        return changeResolution(adjusted__index__timestamp, getConfig().resolution());
    }

    @VisibleForTesting
    static long changeResolution(long value, int resolution) {
        // A zero or negative resolution leaves the value unchanged.
        if (resolution < 1) return value;
        // The exponent is capped at 18 because 10^19 exceeds the long range. For example, value
        // 1234567 with resolution 3 gives crop 1000 and a result of 1234000.
        long crop = (long)Math.pow(10L, Math.min(18, resolution));
        // Integer division truncates toward zero, so negative values move up: -1234567 becomes
        // -1234000.
        return value / crop * crop;
    }
}
