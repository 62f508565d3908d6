package net.elsaza.liverig.plugin.normalizer;

/**
 * The number of trailing decimal digits cropped from adjusted index timestamps; 0 keeps them.
 */
public class AdjustedTimestampResolutionParameters {

    private final int resolution;

    public AdjustedTimestampResolutionParameters() {
        this.resolution = 0;
    }

    public int resolution() {
        return resolution;
    }
}
